package kz.selmetor.mtrade.system;

/**
 * Ports of the trading server, the connect timeout and the news feed.
 */
public class Constants {
    /** Trading port (the default of the storage_port setting). */
    public static final Integer WAR_PORT = 7801;
    /** Registration port. */
    public static final Integer REG_PORT = 7802;
    /** Connect timeout, milliseconds. */
    public static final int TIME_OUT = 10000;
    /** News feed of the trading site, read while the storage_rss_url setting is unset. */
    public static final String RSS_URL = "http://www.trading-site.example/rss";
}
