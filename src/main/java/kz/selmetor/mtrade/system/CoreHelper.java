/*
 * Holds the app's shared state behind the share() singleton. initSettings must run first, since it
 * sets the static preferences, the main-thread handler and the database session. connect clears
 * the stored data and starts a thread that logs in and reads packets. Each packet is posted to the
 * main thread, where handle stores it through store or replace and broadcasts a ntf_* notice, but
 * only while the packet's socket is still the current one. Outgoing packets go through send, which
 * queues them on a single-thread executor per connection, and the get* methods read the stored
 * entities back.
 */
package kz.selmetor.mtrade.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import kz.selmetor.mtrade.db.CDArcDealObject;
import kz.selmetor.mtrade.db.CDArcDealObjectDao;
import kz.selmetor.mtrade.db.CDDealObject;
import kz.selmetor.mtrade.db.CDDealObjectDao;
import kz.selmetor.mtrade.db.CDGrafHistObject;
import kz.selmetor.mtrade.db.CDGrafHistObjectDao;
import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.db.CDQuoteObject;
import kz.selmetor.mtrade.db.CDQuoteObjectDao;
import kz.selmetor.mtrade.db.CDSubAccountObject;
import kz.selmetor.mtrade.db.CDSubAccountObjectDao;
import kz.selmetor.mtrade.db.CDTransitObject;
import kz.selmetor.mtrade.db.CDTransitObjectDao;
import kz.selmetor.mtrade.db.DaoMaster;
import kz.selmetor.mtrade.db.DaoSession;
import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.protocol.ProtocolFlag;

/**
 * The app's core: settings, number formats, the connection to the trading server and the data it
 * sends, kept in the greenDAO session. Packets are read on a background thread and stored and
 * announced (LocalBroadcastManager) on the main thread.
 */
public class CoreHelper {
    /**
     * Holds the chosen ids as comma-separated text with a trailing comma, such as "3,7,".
     */
    private static final String ACTIVE_INSTR = "storage_active_instr";

    private static CoreHelper instance;
    /**
     * Static and null until initSettings runs, so the static setting helpers need that call first.
     */
    private static SharedPreferences preferences;

    /** The tab screen; dialogs and ChartView use it as their context. */
    public static Activity msgActivity;

    /** The instrument whose order book and chart are shown. */
    public CDInstrObject currInstrument;

    private Context context;
    private Handler handler;
    private DaoSession daoSession;
    /**
     * volatile because the reader thread and the main thread both read it; post compares a
     * packet's socket with it to tell the current connection from a closed one.
     */
    private volatile Socket socket;
    /**
     * Runs sends one at a time in the order they were called, off the main thread; a new one is
     * made per connection and shut down by disconnect.
     */
    private ExecutorService writer;
    private String tradeAccount = "";
    /**
     * Holds symbols whose arcDeals packet arrived with a non-empty list; it is cleared on each
     * connect.
     */
    private Set<String> loadedArcDeals = new HashSet<String>();

    /**
     * synchronized so that two threads calling it first still get the same instance.
     */
    public static synchronized CoreHelper share() {
        if (instance == null) {
            instance = new CoreHelper();
        }
        return instance;
    }

    public void initSettings(Context context) {
        // The same application context means setup already ran, so repeat calls from each activity
        // do nothing.
        if (this.context == context.getApplicationContext()) {
            return;
        }
        // The old connection and database are closed before the new ones are opened.
        disconnect();
        if (daoSession != null) {
            daoSession.getDatabase().close();
        }
        this.context = context.getApplicationContext();
        Message.context = this.context;
        preferences = this.context.getSharedPreferences("mtrade_settings", Context.MODE_PRIVATE);
        // Bound to the main looper, so handle always runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        // DevOpenHelper drops and recreates every table when the schema version changes.
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this.context, "mtrade-db", null)
                .getWritableDatabase()).newSession();
    }

    // settings: value first, key second

    public static String getString(String key) {
        // Gives null for an unset key, which callers such as RssService and read test for.
        return preferences.getString(key, null);
    }

    public static void setString(String value, String key) {
        // commit writes synchronously and returns once the value is stored.
        preferences.edit().putString(key, value).commit();
    }

    public static int getInteger(String key) {
        return preferences.getInt(key, 0);
    }

    public static void setInteger(int value, String key) {
        preferences.edit().putInt(key, value).commit();
    }

    public static boolean getBool(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void setBool(boolean value, String key) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /** Ids of the active instruments; every instrument is active until a choice is saved. */
    public static List<Long> getActiveInstr() {
        List<Long> list = new ArrayList<Long>();
        String saved = getString(ACTIVE_INSTR);
        // Unset means no choice was saved. A saved "" gives an empty list instead, because split
        // returns [""] and the length check skips it.
        if (saved == null) {
            for (CDInstrObject instr : share().getInstruments(false)) {
                list.add(instr.getId());
            }
        } else {
            // split drops trailing empty strings, so "3,7," yields 3 and 7.
            for (String id : saved.split(",")) {
                if (id.length() > 0) {
                    list.add(Long.valueOf(id));
                }
            }
        }
        return list;
    }

    public static void setActiveInstr(List<Long> list) {
        // [3, 7] is stored as "3,7,", and an empty list is stored as "", which means that no
        // instrument is active.
        StringBuilder saved = new StringBuilder();
        for (Long id : list) {
            saved.append(id).append(',');
        }
        setString(saved.toString(), ACTIVE_INSTR);
    }

    public static void showMessage(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showMessage(String title, String text) {
        // Uses msgActivity as the dialog's context, so it depends on the tab screen having set it.
        showMessage(msgActivity, title, text);
    }

    // number formats: "." before decimals, a space between thousands

    /** The value with the instrument's decimals (2 without an instrument). */
    public static String roundDouble(CDInstrObject instr, Double value) {
        // With decSize 4, 1234.5 gives "1 234.5000"; a null value gives "0.00" when there is no
        // instrument.
        int decimals = instr != null && instr.getDecSize() != null ? instr.getDecSize().intValue() : 2;
        return format(value != null ? value : 0d, decimals);
    }

    public static String roundDouble(Double value) {
        return roundDouble(null, value);
    }

    /** "-" for zero. */
    public static String splitLong(Long value) {
        // 1234567 gives "1 234 567".
        if (value == null || value == 0) {
            return "-";
        }
        return format(value, 0);
    }

    /** Reads "1 234,5" or "1234.5"; 0 when the text is no number. */
    public static Double parseDouble(String text) {
        try {
            // "1 234,5" loses its spaces and no-break spaces to become "1234,5", and then
            // "1234.5", which is 1234.5. "1,234.5" becomes "1.234.5" and gives 0, and null text
            // also gives 0 through the catch.
            return Double.valueOf(text.replaceAll("[\\s\u00a0]", "").replace(',', '.'));
        } catch (Exception e) {
            return 0d;
        }
    }

    private static String format(double value, int decimals) {
        // Locale.ROOT plus explicit separators keeps the device locale from changing the output.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < decimals; i++) {
            // With decimals 3 the pattern is "#,##0.000"; with 0 it stays "#,##0".
            pattern.append(i == 0 ? ".0" : "0");
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // BigDecimal.valueOf works on the double's decimal text, so HALF_UP turns 2.675 into
        // "2.68" at 2 decimals.
        return format.format(BigDecimal.valueOf(value));
    }

    // connection

    /**
     * Connects to the server of the storage_ip / storage_port settings and logs in; the answer
     * comes as ntf_login_status with the ProtocolFlag number (INITIAL_LOADING_COMPLETE once the
     * account's data is stored).
     */
    public void connect(final boolean isRealTrade, final String login, final String password) {
        // Called first so the old connection's reader and queued packets stop reaching handle.
        disconnect();
        // Each login starts from empty tables; the message table is the only one not cleared here.
        daoSession.getCDInstrObjectDao().deleteAll();
        daoSession.getCDSubAccountObjectDao().deleteAll();
        daoSession.getCDTransitObjectDao().deleteAll();
        daoSession.getCDDealObjectDao().deleteAll();
        daoSession.getCDArcDealObjectDao().deleteAll();
        daoSession.getCDQuoteObjectDao().deleteAll();
        daoSession.getCDGrafHistObjectDao().deleteAll();
        tradeAccount = "";
        loadedArcDeals.clear();
        currInstrument = null;
        final Socket sock = new Socket();
        // Set before the reader starts, so post accepts this connection's packets.
        socket = sock;
        writer = Executors.newSingleThreadExecutor();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(sock, Message.getLogin(login, password, isRealTrade));
            }
        }).start();
    }

    private void read(Socket sock, Message login) {
        // answered means a login flag other than NO_ERRORS arrived, and loggedIn means
        // INITIAL_LOADING_COMPLETE arrived.
        boolean answered = false;
        boolean loggedIn = false;
        try {
            String port = getString("storage_port");
            // An unset or empty storage_port uses WAR_PORT 7801, and the connect gives up after
            // TIME_OUT.
            sock.connect(new InetSocketAddress(InetAddress.getByName(getString("storage_ip")),
                    port != null && port.length() > 0 ? Integer.parseInt(port) : Constants.WAR_PORT), Constants.TIME_OUT);
            login.writeDelimitedTo(sock.getOutputStream());
            InputStream in = sock.getInputStream();
            Message msg;
            // The loop ends at end of stream, or by exception when the socket is closed or a
            // packet does not parse.
            while ((msg = Message.parseDelimitedFrom(in)) != null) {
                if ("login".equals(msg.getType())) {
                    // Each login packet overwrites both flags, so the last one decides.
                    answered = msg.getInteger("flag") != ProtocolFlag.NO_ERRORS.getValue();
                    loggedIn = msg.getInteger("flag") == ProtocolFlag.INITIAL_LOADING_COMPLETE.getValue();
                }
                post(sock, msg);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "" + e.getMessage());
        }
        // a connection that ends without disconnect() is reported, also after a NO_ERRORS answer
        if (!sock.isClosed() && (loggedIn || !answered)) {
            // Goes through post, so it passes the same socket check and reaches listeners as an
            // ordinary ntf_login_status.
            post(sock, new Message("login").put("flag", (loggedIn ? ProtocolFlag.USER_WAS_DISCONNECTED
                    : ProtocolFlag.SYSTEM_ERROR).getValue()));
        }
        try {
            sock.close();
        } catch (Exception e) {
        }
    }

    public void disconnect() {
        Socket sock = socket;
        // Cleared before closing, so packets already queued on the main thread fail the check in
        // post and are dropped.
        socket = null;
        if (writer != null) {
            // shutdown still runs writes that are already queued but accepts no new ones.
            writer.shutdown();
            writer = null;
        }
        if (sock != null) {
            try {
                sock.close();
            } catch (Exception e) {
            }
        }
    }

    private void post(final Socket sock, final Message msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // packets of a connection that was closed meanwhile are dropped
                if (sock == socket) {
                    handle(msg);
                }
            }
        });
    }

    private void send(final Message msg) {
        final Socket sock = socket;
        // Local copies keep the check and the write on the same socket and executor even if
        // disconnect clears the fields meanwhile.
        ExecutorService out = writer;
        if (sock == null || out == null) {
            return;
        }
        out.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    msg.writeDelimitedTo(sock.getOutputStream());
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "" + e.getMessage());
                }
            }
        });
    }

    private void notify(String name, int value) {
        Intent intent = new Intent(name);
        // Receivers read "extra_info_value", which holds the flag number for login and 0 or 1 for
        // the list notices.
        intent.putExtra("extra_info_value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void handle(Message msg) {
        String type = msg.getType();
        if ("login".equals(type)) {
            // The archive requests wait for this flag because requestArcDeals reads the positions
            // and instruments stored during the initial load.
            if (msg.getInteger("flag") == ProtocolFlag.INITIAL_LOADING_COMPLETE.getValue()) {
                requestArcDeals();
            }
            notify("ntf_login_status", msg.getInteger("flag"));
        } else if ("account".equals(type)) {
            tradeAccount = msg.getString("code");
        } else if ("instruments".equals(type)) {
            // 1 tells the screen that rows were added, 0 that only existing ones changed.
            notify("ntf_update_instr_view", store(daoSession.getCDInstrObjectDao(), CDInstrObject.class, msg));
        } else if ("positions".equals(type)) {
            notify("ntf_update_sub_account_view", store(daoSession.getCDSubAccountObjectDao(), CDSubAccountObject.class, msg));
        } else if ("orders".equals(type)) {
            notify("ntf_update_transit_view", store(daoSession.getCDTransitObjectDao(), CDTransitObject.class, msg));
        } else if ("deals".equals(type)) {
            notify("ntf_update_deal_view", store(daoSession.getCDDealObjectDao(), CDDealObject.class, msg));
        } else if ("quotes".equals(type)) {
            replace(daoSession.getCDQuoteObjectDao(), CDQuoteObjectDao.Properties.InstrId, CDQuoteObject.class, msg);
            notify("ntf_update_quote_view", 1);
        } else if ("chart".equals(type)) {
            replace(daoSession.getCDGrafHistObjectDao(), CDGrafHistObjectDao.Properties.InstrId, CDGrafHistObject.class, msg);
            notify("ntf_update_graf_hist_view", 1);
        } else if ("arcDeals".equals(type)) {
            replace(daoSession.getCDArcDealObjectDao(), CDArcDealObjectDao.Properties.InstrId, CDArcDealObject.class, msg);
            // The instrument is looked up from the packet's instrId; an empty list leaves its
            // symbol unmarked.
            CDInstrObject instr = getInstrument(msg.getString("instrId"));
            if (instr != null && !msg.getList("list").isEmpty()) {
                loadedArcDeals.add(instr.getSymbol());
            }
            notify("ntf_update_arc_deal_view", 1);
        }
    }

    /**
     * Inserts new entities and updates known ones (by "id") in place, so the objects the screens
     * hold change too; 1 when an entity was added, 0 otherwise.
     */
    private <T> int store(AbstractDao<T, Long> dao, Class<T> type, Message msg) {
        int added = 0;
        try {
            for (Map<String, Object> item : msg.getList("list")) {
                // A missing "id" throws, and the catch below ends the loop, leaving earlier items
                // stored and later ones skipped.
                Long id = Long.valueOf(item.get("id").toString());
                T obj = dao.load(id);
                if (obj == null) {
                    obj = type.newInstance();
                    // Each entity class needs a no-argument constructor, fromJson(Long, Map) and
                    // updateFromJson(Map), which are found by reflection.
                    type.getMethod("fromJson", Long.class, Map.class).invoke(obj, id, item);
                    dao.insert(obj);
                    added = 1;
                } else {
                    type.getMethod("updateFromJson", Map.class).invoke(obj, item);
                    dao.update(obj);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "" + e.getMessage());
        }
        return added;
    }

    /** Replaces the rows of the packet's instrument with the packet's list. */
    private <T> void replace(AbstractDao<T, Long> dao, Property instrId, Class<T> type, Message msg) {
        try {
            // A packet without instrId deletes the rows with instrId 0, because getLong gives 0
            // for a missing number.
            dao.deleteInTx(dao.queryBuilder().where(instrId.eq(msg.getLong("instrId"))).list());
            for (Map<String, Object> item : msg.getList("list")) {
                T obj = type.newInstance();
                // A null id lets SQLite assign new row ids, so replaced rows never keep their old
                // ids.
                type.getMethod("fromJson", Long.class, Map.class).invoke(obj, null, item);
                dao.insert(obj);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "" + e.getMessage());
        }
    }

    /** Asks for the archived deals of every instrument of the portfolio. */
    private void requestArcDeals() {
        Set<String> symbols = new HashSet<String>();
        for (CDSubAccountObject subAccount : getSubAccounts()) {
            // Positions name instruments by symbol, so they are matched to instrument ids by
            // symbol below.
            symbols.add(subAccount.getInstrum());
        }
        for (CDInstrObject instr : getInstruments(false)) {
            if (symbols.contains(instr.getSymbol())) {
                send(new Message("arcDeals").put("instrId", instr.getId()));
            }
        }
    }

    /** Subscribes to the active instruments' changes. */
    public void initSubscription() {
        // The active ids go out as a JSON array under "instruments".
        send(new Message("subscribe").put("instruments", getActiveInstr()));
    }

    /** Subscribes to the current instrument's order book and chart. */
    public void initQuoteChartSubscription() {
        if (currInstrument != null) {
            send(new Message("quoteSubscribe").put("instrId", currInstrument.getId()));
        }
    }

    public void sendOrder(NewOrder order) {
        // The price passes through parseDouble, so "1 234,5" is sent as 1234.5 and text that is
        // not a number is sent as 0.
        send(new Message("order").put("instrId", Long.valueOf(order.instrId)).put("code", order.code)
                .put("side", Long.valueOf(order.side)).put("ordType", Long.valueOf(order.ordType))
                .put("expired", order.expired).put("price", parseDouble(order.price))
                .put("qty", Long.valueOf(order.qty)));
    }

    /** Asks the server to withdraw the order with this transaction number. */
    public void rejectOrder(String transSerial) {
        send(new Message("reject").put("transSerial", Long.valueOf(transSerial)));
    }

    // stored data

    public List<CDInstrObject> getInstruments(boolean onlyActive) {
        // Sorted by id, so every caller sees the instruments in the same order.
        List<CDInstrObject> list = daoSession.getCDInstrObjectDao().queryBuilder()
                .orderAsc(kz.selmetor.mtrade.db.CDInstrObjectDao.Properties.Id).list();
        if (onlyActive) {
            List<Long> active = getActiveInstr();
            List<CDInstrObject> result = new ArrayList<CDInstrObject>();
            for (CDInstrObject instr : list) {
                // An instrument counts as active only when its id is in the saved choice, or every
                // instrument when no choice is saved.
                if (active.contains(instr.getId())) {
                    result.add(instr);
                }
            }
            return result;
        }
        return new ArrayList<CDInstrObject>(list);
    }

    public CDInstrObject getInstrument(String id) {
        try {
            // A null, non-numeric or unknown id gives null.
            return daoSession.getCDInstrObjectDao().load(Long.valueOf(id));
        } catch (Exception e) {
            return null;
        }
    }

    /** Order book of the current instrument, highest price first. */
    public List<CDQuoteObject> getQuote() {
        if (currInstrument == null) {
            return new ArrayList<CDQuoteObject>();
        }
        // Sorted by price, highest first, which gives the order book from sells down to buys.
        return daoSession.getCDQuoteObjectDao().queryBuilder()
                .where(CDQuoteObjectDao.Properties.InstrId.eq(currInstrument.getId()))
                .orderDesc(CDQuoteObjectDao.Properties.Price).list();
    }

    /** Chart points of the current instrument, oldest first. */
    public List<CDGrafHistObject> getChart() {
        if (currInstrument == null) {
            return new ArrayList<CDGrafHistObject>();
        }
        return daoSession.getCDGrafHistObjectDao().queryBuilder()
                .where(CDGrafHistObjectDao.Properties.InstrId.eq(currInstrument.getId()))
                .orderAsc(CDGrafHistObjectDao.Properties.Date).list();
    }

    /** Orders, newest first. */
    public List<CDTransitObject> getOrders() {
        return daoSession.getCDTransitObjectDao().queryBuilder()
                .orderDesc(CDTransitObjectDao.Properties.TransSerial).list();
    }

    /** Deals of the session, newest first. */
    public List<CDDealObject> getDeals() {
        return daoSession.getCDDealObjectDao().queryBuilder()
                .orderDesc(CDDealObjectDao.Properties.Id).list();
    }

    public List<CDSubAccountObject> getSubAccounts() {
        return daoSession.getCDSubAccountObjectDao().queryBuilder()
                .orderAsc(CDSubAccountObjectDao.Properties.Id).list();
    }

    /** Archived deals of the instrument with this symbol, newest first. */
    public List<CDArcDealObject> getArcDeals(String symbol) {
        List<CDArcDealObject> list = new ArrayList<CDArcDealObject>();
        for (CDInstrObject instr : getInstruments(false)) {
            // If several instruments share the symbol the last one wins; if none matches, the list
            // stays empty.
            if (instr.getSymbol().equals(symbol)) {
                list = daoSession.getCDArcDealObjectDao().queryBuilder()
                        .where(CDArcDealObjectDao.Properties.InstrId.eq(instr.getId()))
                        .orderDesc(CDArcDealObjectDao.Properties.DateTime).list();
            }
        }
        return list;
    }

    public String getTradeAccount() {
        return tradeAccount;
    }

    /** Symbols of the instruments whose archived deals are loaded. */
    public Set<String> getLoadedArcDeals() {
        // A copy, so callers cannot change the tracked set.
        return new HashSet<String>(loadedArcDeals);
    }

    // JSON files

    /** The JSON value at the address; null on failure. */
    public Object getJson(URL url) {
        try {
            InputStream in = url.openStream();
            try {
                // Returns whatever JSON value the text holds: an object, array, string, number,
                // boolean or null.
                return new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public Object getJson(File file) {
        try {
            // The file is turned into a file: URL so the URL reader can be reused.
            return getJson(file.toURI().toURL());
        } catch (Exception e) {
            return null;
        }
    }

    public void saveJson(Object object, File file) {
        try {
            // Overwrites the file with the value's JSON text in UTF-8; a failure is only logged.
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(JSONValue.toJSONString(object));
            out.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "" + e.getMessage());
        }
    }
}
