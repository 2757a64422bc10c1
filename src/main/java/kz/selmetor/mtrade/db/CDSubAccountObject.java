/*
 * Holds one sub-account record: an id, two strings named instrum and code, and five Double
 * position amounts. fromJson sets the id, resets the strings to empty and the amounts to 0.0, then
 * calls updateFromJson. That method replaces a field only when the map holds a non-null value for
 * its key. A partial map applied later therefore changes just the fields it names, and an absent
 * or null entry keeps the current value.
 */
package kz.selmetor.mtrade.db;

import java.util.Map;

import kz.selmetor.mtrade.system.CoreHelper;

public class CDSubAccountObject {
    private Long id;
    private String instrum;
    private String code;
    private Double inPos;
    private Double currPos;
    private Double restPos;
    private Double buyPlanPos;
    private Double sellPlanPos;

    /**
     * updateFromJson reads these in array order starting at index 1; "id" at index 0 is skipped
     * because the id comes from fromJson's argument.
     */
    public static String[] fields = new String[]{"id", "instrum", "code", "inPos", "currPos", "restPos", "buyPlanPos", "sellPlanPos"};

    public CDSubAccountObject() {
    }

    public CDSubAccountObject(Long id) {
        this.id = id;
    }

    public CDSubAccountObject(Long id, String instrum, String code, Double inPos, Double currPos, Double restPos, Double buyPlanPos, Double sellPlanPos) {
        this.id = id;
        this.instrum = instrum;
        this.code = code;
        this.inPos = inPos;
        this.currPos = currPos;
        this.restPos = restPos;
        this.buyPlanPos = buyPlanPos;
        this.sellPlanPos = sellPlanPos;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getInstrum() {
        return instrum;
    }

    public void setInstrum(String instrum) {
        this.instrum = instrum;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Double getInPos() {
        return inPos;
    }

    public void setInPos(Double inPos) {
        this.inPos = inPos;
    }

    public Double getCurrPos() {
        return currPos;
    }

    public void setCurrPos(Double currPos) {
        this.currPos = currPos;
    }

    public Double getRestPos() {
        return restPos;
    }

    public void setRestPos(Double restPos) {
        this.restPos = restPos;
    }

    public Double getBuyPlanPos() {
        return buyPlanPos;
    }

    public void setBuyPlanPos(Double buyPlanPos) {
        this.buyPlanPos = buyPlanPos;
    }

    public Double getSellPlanPos() {
        return sellPlanPos;
    }

    public void setSellPlanPos(Double sellPlanPos) {
        this.sellPlanPos = sellPlanPos;
    }

    public CDSubAccountObject fromJson(Long id, Map<String, Object> data) {
        this.id = id;
        // The strings start empty rather than null, so a map lacking "instrum" or "code" still
        // leaves them non-null.
        this.instrum = "";
        this.code = "";
        this.inPos = 0.0;
        this.currPos = 0.0;
        this.restPos = 0.0;
        this.buyPlanPos = 0.0;
        this.sellPlanPos = 0.0;

        updateFromJson(data);

        return this;
    }

    public void updateFromJson(Map<String, Object> data) {
        int cnt = 0;

        // This tests the value rather than the key, unlike CDQuoteObject, so {"code": null} keeps
        // the current code. Each line advances cnt once: the first reads fields[1] and the last
        // reads fields[7], "sellPlanPos".
        this.instrum = (data.get(fields[++cnt]) != null) ? data.get(fields[cnt]).toString() : instrum;
        this.code = (data.get(fields[++cnt]) != null) ? data.get(fields[cnt]).toString() : code;
        // Numeric entries of any type are turned into text with toString before
        // CoreHelper.parseDouble receives them.
        this.inPos = (data.get(fields[++cnt]) != null) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : inPos;
        this.currPos = (data.get(fields[++cnt]) != null) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : currPos;
        this.restPos = (data.get(fields[++cnt]) != null) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : restPos;
        this.buyPlanPos = (data.get(fields[++cnt]) != null) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : buyPlanPos;
        this.sellPlanPos = (data.get(fields[++cnt]) != null) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : sellPlanPos;
    }
}
