package kz.selmetor.mtrade.system;

/**
 * A new order as NewOrderView fills it: instrument id, trade account, side ("0" buy, "1" sell),
 * order type, expiry date (dd.MM.yyyy or null), price and quantity as typed.
 */
public class NewOrder {
    public String instrId;
    public String code;
    public String side;
    public String ordType;
    public String expired;
    /**
     * Kept as the typed string, so parsing and range checks fall to whoever reads it.
     */
    public String price;
    public String qty;
}
