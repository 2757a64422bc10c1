/*
 * Holds one trading instrument's market snapshot (quotes, sizes, session statistics and formatting
 * parameters) and turns it into display strings. Data usually enters through fromJson, which
 * resets every field to zero or empty and then hands the map to updateFromJson; later calls to
 * updateFromJson overwrite only the keys they carry, so partial maps patch earlier state. The
 * static nextPosColOne and nextPosColTwo advance column positions persisted through CoreHelper.
 * Those positions select labels from the getColNName methods and cell text from the getColNMValue
 * methods. The order of the fields array decides which JSON key feeds which field.
 */
package kz.selmetor.mtrade.db;

import java.util.Map;

import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

public class CDInstrObject {
    /**
     * JSON keys, read by index in updateFromJson: entry 1 feeds symbol, entry 29 feeds tickSize,
     * and so on in the order of the field declarations. Inserting or reordering entries changes
     * which key fills which field. Entry 0 ("id") is never looked up in the map, because id comes
     * from the argument to fromJson.
     */
    public static String[] fields = { "id","symbol","descRu","descEn","nin",
            "instrType","last","lastQty","lastPrc","lastDiff","bid",
            "bidQty","ask","askQty","min","minQty","max","maxQty",
            "open","openQty","dealsCount","tradeVolume","avg","lastTradeDate",
            "tradeStatus","priceStep","nominal","decSize","lotSize","tickSize" };

    private Long id;
    private String symbol;
    private String descRu;
    private String descEn;
    private String nin;
    private String instrType;
    /**
     * Prices and amounts are boxed Double, and quantities and counters are boxed Long. All of them
     * stay null until a constructor, a setter or fromJson assigns them. getCol00Value positions 5
     * and 6 call toString on dealsCount and tradeVolume, so those fields must be non-null before
     * display.
     */
    private Double last;
    private Long lastQty;
    /**
     * lastPrc and lastDiff are kept as text, copied verbatim from the map and shown without
     * further formatting by getCol01Value and getCol00Value.
     */
    private String lastPrc;
    private String lastDiff;
    private Double bid;
    private Long bidQty;
    private Double ask;
    private Long askQty;
    private Double min;
    private Long minQty;
    private Double max;
    private Long maxQty;
    private Double open;
    private Long openQty;
    private Long dealsCount;
    private Double tradeVolume;
    private Double avg;
    private String lastTradeDate;
    private String tradeStatus;
    private Double priceStep;
    private Double nominal;
    private Long decSize;
    private Long lotSize;
    private Long tickSize;

    /**
     * Leaves every field null; call fromJson before using the value getters.
     */
    public CDInstrObject() {
    }

    /**
     * Only id is set; all other fields remain null.
     */
    public CDInstrObject(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the order of the fields array, so a caller can supply values
     * position by position from it.
     */
    public CDInstrObject(Long id, String symbol, String descRu, String descEn,
                         String nin, String instrType, Double last, Long lastQty,
                         String lastPrc, String lastDiff, Double bid, Long bidQty,
                         Double ask, Long askQty, Double min, Long minQty,
                         Double max, Long maxQty, Double open, Long openQty,
                         Long dealsCount, Double tradeVolume, Double avg, String lastTradeDate,
                         String tradeStatus, Double priceStep, Double nominal, Long decSize,
                         Long lotSize, Long tickSize) {
        this.id = id;
        this.symbol = symbol;
        this.descRu = descRu;
        this.descEn = descEn;
        this.nin = nin;
        this.instrType = instrType;
        this.last = last;
        this.lastQty = lastQty;
        this.lastPrc = lastPrc;
        this.lastDiff = lastDiff;
        this.bid = bid;
        this.bidQty = bidQty;
        this.ask = ask;
        this.askQty = askQty;
        this.min = min;
        this.minQty = minQty;
        this.max = max;
        this.maxQty = maxQty;
        this.open = open;
        this.openQty = openQty;
        this.dealsCount = dealsCount;
        this.tradeVolume = tradeVolume;
        this.avg = avg;
        this.lastTradeDate = lastTradeDate;
        this.tradeStatus = tradeStatus;
        this.priceStep = priceStep;
        this.nominal = nominal;
        this.decSize = decSize;
        this.lotSize = lotSize;
        this.tickSize = tickSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDescRu() {
        return descRu;
    }

    public void setDescRu(String descRu) {
        this.descRu = descRu;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    public String getNin() {
        return nin;
    }

    public void setNin(String nin) {
        this.nin = nin;
    }

    public String getInstrType() {
        return instrType;
    }

    public void setInstrType(String instrType) {
        this.instrType = instrType;
    }

    public Double getLast() {
        return last;
    }

    public void setLast(Double last) {
        this.last = last;
    }

    public Long getLastQty() {
        return lastQty;
    }

    public void setLastQty(Long lastQty) {
        this.lastQty = lastQty;
    }

    public String getLastPrc() {
        return lastPrc;
    }

    public void setLastPrc(String lastPrc) {
        this.lastPrc = lastPrc;
    }

    public String getLastDiff() {
        return lastDiff;
    }

    public void setLastDiff(String lastDiff) {
        this.lastDiff = lastDiff;
    }

    public Double getBid() {
        return bid;
    }

    public void setBid(Double bid) {
        this.bid = bid;
    }

    public Long getBidQty() {
        return bidQty;
    }

    public void setBidQty(Long bidQty) {
        this.bidQty = bidQty;
    }

    public Double getAsk() {
        return ask;
    }

    public void setAsk(Double ask) {
        this.ask = ask;
    }

    public Long getAskQty() {
        return askQty;
    }

    public void setAskQty(Long askQty) {
        this.askQty = askQty;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Long getMinQty() {
        return minQty;
    }

    public void setMinQty(Long minQty) {
        this.minQty = minQty;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Long getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(Long maxQty) {
        this.maxQty = maxQty;
    }

    public Double getOpen() {
        return open;
    }

    public void setOpen(Double open) {
        this.open = open;
    }

    public Long getOpenQty() {
        return openQty;
    }

    public void setOpenQty(Long openQty) {
        this.openQty = openQty;
    }

    public Long getDealsCount() {
        return dealsCount;
    }

    public void setDealsCount(Long dealsCount) {
        this.dealsCount = dealsCount;
    }

    public Double getTradeVolume() {
        return tradeVolume;
    }

    public void setTradeVolume(Double tradeVolume) {
        this.tradeVolume = tradeVolume;
    }

    public Double getAvg() {
        return avg;
    }

    public void setAvg(Double avg) {
        this.avg = avg;
    }

    public String getLastTradeDate() {
        return lastTradeDate;
    }

    public void setLastTradeDate(String lastTradeDate) {
        this.lastTradeDate = lastTradeDate;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public Double getPriceStep() {
        return priceStep;
    }

    public void setPriceStep(Double priceStep) {
        this.priceStep = priceStep;
    }

    public Double getNominal() {
        return nominal;
    }

    public void setNominal(Double nominal) {
        this.nominal = nominal;
    }

    public Long getDecSize() {
        return decSize;
    }

    public void setDecSize(Long decSize) {
        this.decSize = decSize;
    }

    public Long getLotSize() {
        return lotSize;
    }

    public void setLotSize(Long lotSize) {
        this.lotSize = lotSize;
    }

    public Long getTickSize() {
        return tickSize;
    }

    public void setTickSize(Long tickSize) {
        this.tickSize = tickSize;
    }

    /**
     * Resets every field to a neutral value before applying the map, so keys absent from this map
     * yield zero or "" rather than leftovers from earlier content. For example, a map holding only
     * "symbol" gives that symbol, 0.0 for every Double field, 0 for every Long field and "" for
     * every other String field. Returns this so a new instance can be built and filled in one
     * expression.
     */
    public CDInstrObject fromJson(Long objId, Map<String, Object> jsonObject) {
        this.id = objId;
        this.symbol = "";
        this.descRu = "";
        this.descEn = "";
        this.nin = "";
        this.instrType = "";
        this.last = 0D;
        this.lastQty = 0L;
        this.lastPrc = "";
        this.lastDiff = "";
        this.bid = 0D;
        this.bidQty = 0L;
        this.ask = 0D;
        this.askQty = 0L;
        this.min = 0D;
        this.minQty = 0L;
        this.max = 0D;
        this.maxQty = 0L;
        this.open = 0D;
        this.openQty = 0L;
        this.dealsCount = 0L;
        this.tradeVolume = 0D;
        this.avg = 0D;
        this.lastTradeDate = "";
        this.tradeStatus = "";
        this.priceStep = 0D;
        this.nominal = 0D;
        this.decSize = 0L;
        this.lotSize = 0L;
        this.tickSize = 0L;
        // Must run after the resets: updateFromJson keeps the current value for any missing key,
        // and that value is the default just assigned.
        this.updateFromJson(jsonObject);
        return this;
    }

    /**
     * Overwrites a field only when its key is present in the map; otherwise the field keeps its
     * current value, and id is never changed. Each value is turned to text with toString first, so
     * the map may hold strings or numbers. A key mapped to null passes the presence check and then
     * throws NullPointerException on toString. A bad number throws out of the parser partway
     * through, leaving the fields before it already updated.
     */
    public void updateFromJson(Map<String, Object> jsonObject) {
        this.symbol = containsKey(CDInstrObject.fields[1],jsonObject) ? jsonObject.get(CDInstrObject.fields[1]).toString() : this.symbol;
        this.descRu = containsKey(CDInstrObject.fields[2],jsonObject) ? jsonObject.get(CDInstrObject.fields[2]).toString() : this.descRu;
        this.descEn = containsKey(CDInstrObject.fields[3],jsonObject) ? jsonObject.get(CDInstrObject.fields[3]).toString() : this.descEn;
        this.nin = containsKey(CDInstrObject.fields[4],jsonObject) ? jsonObject.get(CDInstrObject.fields[4]).toString() : this.nin;
        this.instrType = containsKey(CDInstrObject.fields[5],jsonObject) ? jsonObject.get(CDInstrObject.fields[5]).toString() : this.instrType;
        // Double fields go through CoreHelper.parseDouble, while Long fields below use
        // Long.parseLong, which accepts only integral text. For example, an Integer 150 under
        // "lastQty" becomes "150" and then 150, but a Double 150.0 becomes "150.0" and
        // Long.parseLong throws NumberFormatException.
        this.last = containsKey(CDInstrObject.fields[6],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[6]).toString()) : this.last;

        this.lastQty = containsKey(CDInstrObject.fields[7],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[7]).toString())
                : this.lastQty;

        this.lastPrc = containsKey(CDInstrObject.fields[8],jsonObject) ? jsonObject.get(CDInstrObject.fields[8]).toString() : this.lastPrc;
        this.lastDiff = containsKey(CDInstrObject.fields[9],jsonObject) ? jsonObject.get(CDInstrObject.fields[9]).toString() : this.lastDiff;

        this.bid = containsKey(CDInstrObject.fields[10],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[10]).toString()) : this.bid;

        this.bidQty = containsKey(CDInstrObject.fields[11],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[11]).toString())
                : this.bidQty;

        this.ask = containsKey(CDInstrObject.fields[12],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[12]).toString()) : this.ask;

        this.askQty = containsKey(CDInstrObject.fields[13],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[13]).toString())
                : this.askQty;

        this.min = containsKey(CDInstrObject.fields[14],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[14]).toString()) : this.min;

        this.minQty = containsKey(CDInstrObject.fields[15],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[15]).toString())
                : this.minQty;

        this.max = containsKey(CDInstrObject.fields[16],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[16]).toString()) : this.max;

        this.maxQty = containsKey(CDInstrObject.fields[17],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[17]).toString())
                : this.maxQty;

        this.open = containsKey(CDInstrObject.fields[18],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[18]).toString()) : this.open;

        this.openQty = containsKey(CDInstrObject.fields[19],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[19]).toString())
                : this.openQty;

        this.dealsCount = containsKey(CDInstrObject.fields[20],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[20]).toString())
                : this.dealsCount;

        this.tradeVolume = containsKey(CDInstrObject.fields[21],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[21]).toString()) : this.tradeVolume;

        this.avg = containsKey(CDInstrObject.fields[22],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[22]).toString()) : this.avg;

        // lastTradeDate is stored as the raw text from the map; no date parsing is done here.
        this.lastTradeDate = containsKey(CDInstrObject.fields[23],jsonObject) ?
                jsonObject.get(CDInstrObject.fields[23]).toString() : this.lastTradeDate;

        this.tradeStatus = containsKey(CDInstrObject.fields[24],jsonObject) ?
                jsonObject.get(CDInstrObject.fields[24]).toString() : this.tradeStatus;

        this.priceStep = containsKey(CDInstrObject.fields[25],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[25]).toString()) : this.priceStep;

        this.nominal = containsKey(CDInstrObject.fields[26],jsonObject) ?
                CoreHelper.parseDouble(jsonObject.get(CDInstrObject.fields[26]).toString()) : this.nominal;

        this.decSize = containsKey(CDInstrObject.fields[27],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[27]).toString())
                : this.decSize;

        this.lotSize = containsKey(CDInstrObject.fields[28],jsonObject) ?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[28]).toString())
                : this.lotSize;

        // Index 29 is the last entry of fields; a new field needs both a new array entry and a
        // matching assignment here.
        this.tickSize = containsKey(CDInstrObject.fields[29],jsonObject)?
                Long.parseLong(jsonObject.get(CDInstrObject.fields[29]).toString())
                : this.tickSize;
    }

    /**
     * Tests key presence only, not whether the mapped value is usable.
     */
    private boolean containsKey(String key, Map<String, Object> jsonObject) {
        return jsonObject.containsKey(key);
    }

    /**
     * Reads the stored position, adds one, wraps past 6 back to 0, saves it and returns it, so
     * successive calls cycle through 0 to 6. These seven values match the seven cases of
     * getCol0Name, getCol00Value and getCol01Value. Example: a stored 6 becomes 7, is reset to 0,
     * and 0 is saved and returned. The position lives in CoreHelper storage rather than in an
     * instance, so every caller shares one rotation.
     */
    public static int nextPosColOne(){
        int col = CoreHelper.getInteger("storage_instr_col_one");
        ++col;
        if(col>6){ col=0; }
        CoreHelper.setInteger(col,"storage_instr_col_one");
        return  col;
    }

    /**
     * Same rotation as nextPosColOne but over 0 and 1, the two cases handled by getCol1Name,
     * getCol2Name and the getCol1xValue and getCol2xValue methods. Example: a stored 1 becomes 2
     * and wraps to 0.
     */
    public static int nextPosColTwo(){
        int col = CoreHelper.getInteger("storage_instr_col_two");
        ++col;
        if(col>1){ col=0; }
        CoreHelper.setInteger(col,"storage_instr_col_two");
        return  col;
    }

    /**
     * Returns a localized label from the resources through Message.context, which must already be
     * set. Positions outside 0 to 6 yield "N/A".
     */
    public static String getCol0Name(int pos){
        String name = "";
        switch (pos){
            case 0: { name = Message.context.getString(R.string.last); } break;
            case 1: { name = Message.context.getString(R.string.trend); } break;
            case 2: { name = Message.context.getString(R.string.open); } break;
            case 3: { name = Message.context.getString(R.string.avg); } break;
            case 4: { name = Message.context.getString(R.string.date_last_trade); } break;
            case 5: { name = Message.context.getString(R.string.deal_count); } break;
            case 6: { name = Message.context.getString(R.string.volume); } break;
            default: { name = "N/A"; } break;
        }
        return name;
    }

    /**
     * Labels for the bid/min column; any position other than 0 or 1 yields "N/A".
     */
    public static String getCol1Name(int pos){
        String name = "";
        switch (pos){
            case 0: { name = Message.context.getString(R.string.bid); } break;
            case 1: { name = Message.context.getString(R.string.min); } break;
            default: { name = "N/A"; } break;
        }
        return name;
    }

    /**
     * Labels for the ask/max column, on the same 0/1 positions as getCol1Name.
     */
    public static String getCol2Name(int pos){
        String name = "";
        switch (pos){
            case 0: { name = Message.context.getString(R.string.ask); } break;
            case 1: { name = Message.context.getString(R.string.max); } break;
            default: { name = "N/A"; } break;
        }
        return name;
    }

    /**
     * Main cell text for a position from nextPosColOne. Prices (last, open, avg) are formatted by
     * CoreHelper.roundDouble, which receives this instance along with the value. lastDiff and
     * lastTradeDate pass through as text, and the counters use toString. A position outside 0 to 6
     * returns "-" at once.
     */
    public String getCol00Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.roundDouble(this, this.getLast()); } break;
            case 1: { val = this.lastDiff; } break;
            case 2: { val = CoreHelper.roundDouble(this, this.getOpen()); } break;
            case 3: { val = CoreHelper.roundDouble(this, this.getAvg()); } break;
            case 4: { val = this.lastTradeDate; } break;
            case 5: { val = this.dealsCount.toString(); } break;
            case 6: { val = this.tradeVolume.toString(); } break;
            default: return "-";
        }
        // Replaces a result of exactly "0" or "0.00" with "-" so that empty values show a dash.
        // Example: dealsCount 0 gives "0", which is shown as "-". The comparison is on text, so
        // other spellings of zero are shown as they are.
        return ((val.equals("0")||val.equals("0.00"))?"-":val);
    }

    /**
     * Companion text under the main cell for the same position. Quantities for last and open go
     * through CoreHelper.splitLong, and position 1 shows lastPrc next to lastDiff. Positions 3 to
     * 6 have no companion value and always give "-". The same zero-to-dash substitution as in
     * getCol00Value applies.
     */
    public String getCol01Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.splitLong(this.getLastQty()); } break;
            case 1: { val = this.lastPrc; } break;
            case 2: { val = CoreHelper.splitLong(this.getOpenQty()); } break;
            case 3: { val = "-"; } break;
            case 4: { val = "-"; } break;
            case 5: { val = "-"; } break;
            case 6: { val = "-"; } break;
            default: return "-";
        }
        return ((val.equals("0")||val.equals("0.00"))?"-":val);
    }

    /**
     * Price for the bid/min column at a position from nextPosColTwo. Unlike getCol00Value, no
     * zero-to-dash substitution is done, so a zero price appears as formatted by roundDouble.
     */
    public String getCol10Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.roundDouble(this, this.bid); } break;
            case 1: { val = CoreHelper.roundDouble(this,  this.min); } break;
            default: { val = "-"; } break;
        }
        return val;
    }

    /**
     * Quantity paired with getCol10Value at the same position, formatted by CoreHelper.splitLong.
     */
    public String getCol11Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.splitLong(this.bidQty); } break;
            case 1: { val = CoreHelper.splitLong(this.minQty); } break;
            default: { val = "-"; } break;
        }
        return val;
    }

    /**
     * Price for the ask/max column, mirroring getCol10Value with ask at 0 and max at 1.
     */
    public String getCol20Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.roundDouble(this,this.ask); } break;
            case 1: { val = CoreHelper.roundDouble(this,this.max); } break;
            default: { val = "-"; } break;
        }
        return val;
    }

    /**
     * Quantity paired with getCol20Value, formatted by CoreHelper.splitLong; any other position
     * gives "-".
     */
    public String getCol21Value(int pos) {
        String val = null;
        switch (pos){
            case 0: { val = CoreHelper.splitLong(this.askQty); } break;
            case 1: { val = CoreHelper.splitLong(this.maxQty); } break;
            default: { val = "-"; } break;
        }
        return val;
    }
}
