/*
 * Holds one quote as an id, an instrument id, a price and sell and buy quantities, and fills them
 * from a map of string keys to values. fromJson resets every field to zero, then delegates to
 * updateFromJson, which overwrites only the fields whose keys are present. The same object can
 * therefore take a full message first and partial updates later.
 */
package kz.selmetor.mtrade.db;

import java.util.Map;

import kz.selmetor.mtrade.system.CoreHelper;

public class CDQuoteObject {
    private Long id;
    private Long instrId;
    private Double price;
    private Long qtySell;
    private Long qtyBuy;

    /**
     * Key names in the order updateFromJson reads them; index 0, "id", is never read there, so
     * reordering this array changes which field each key fills.
     */
    public static String[] fields = new String[]{"id", "instrId", "price", "qtySell", "qtyBuy"};

    public CDQuoteObject() {
    }

    public CDQuoteObject(Long id) {
        this.id = id;
    }

    public CDQuoteObject(Long id, Long instrId, Double price, Long qtySell, Long qtyBuy) {
        this.id = id;
        this.instrId = instrId;
        this.price = price;
        this.qtySell = qtySell;
        this.qtyBuy = qtyBuy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInstrId() {
        return instrId;
    }

    public void setInstrId(Long instrId) {
        this.instrId = instrId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Long getQtySell() {
        return qtySell;
    }

    public void setQtySell(Long qtySell) {
        this.qtySell = qtySell;
    }

    public Long getQtyBuy() {
        return qtyBuy;
    }

    public void setQtyBuy(Long qtyBuy) {
        this.qtyBuy = qtyBuy;
    }

    public CDQuoteObject fromJson(Long id, Map<String, Object> data) {
        this.id = id;
        this.instrId = 0L;
        this.price = 0.0;
        this.qtySell = 0L;
        this.qtyBuy = 0L;

        updateFromJson(data);

        return this;
    }

    public void updateFromJson(Map<String, Object> data) {
        int cnt = 0;

        // cnt is pre-incremented, so reading starts at fields[1], "instrId". A present key's value
        // is turned into text with toString, so Long.parseLong throws NumberFormatException on
        // text such as "12.5".
        this.instrId = data.containsKey(fields[++cnt]) ? Long.parseLong(data.get(fields[cnt]).toString()) : instrId;
        this.price = data.containsKey(fields[++cnt]) ? CoreHelper.parseDouble(data.get(fields[cnt]).toString()) : price;
        this.qtySell = data.containsKey(fields[++cnt]) ? Long.parseLong(data.get(fields[cnt]).toString()) : qtySell;
        this.qtyBuy = data.containsKey(fields[++cnt]) ? Long.parseLong(data.get(fields[cnt]).toString()) : qtyBuy;
    }
}
