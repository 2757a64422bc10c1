package stubs.trade;

import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.protocol.ProtocolFlag;
import kz.selmetor.mtrade.system.Constants;

/**
 * Stands for: the trading server the app talks to (CoreHelper on Constants.WAR_PORT,
 * RegistrationDialog on Constants.REG_PORT), a small working replacement on 127.0.0.1 speaking the
 * packets of kz.selmetor.mtrade.protocol.Message (see there).
 *
 * Data file: stubs/trade/instruments.json, a path relative to the project root (the working
 * directory of mvn), or the file named by the system property trade.data. It holds the lowest
 * protocol version accepted, a new account's money, and the instruments with their starting
 * resting orders ([side 0 buy / 1 sell, price, qty], of a market maker), chart points
 * ([dd.MM.yyyy, open, max, min, close, volume]) and the quantity a new account starts with
 * (bought at the first chart point's close: the account's first archived deal).
 *
 * Registration status: 1 registered; -1 the login is taken (msg_reg_error_3); -2 the login is
 * not 3..20 Latin letters, digits or "_" (msg_reg_error_1); -3 the password is shorter than 6
 * characters (msg_reg_error_5).
 *
 * Orders: status 1 active, 2 active with a balance, 3 deal, 4 rejected by the system (unknown
 * instrument, price or qty not above 0), 6 / 8 withdrawn by the investor (whole / balance). A buy
 * at or above the best sell, or a sell at or below the best buy, trades at the resting price.
 * A deal sets the instrument's day figures (open, min, max, avg, lastDiff, lastPrc; the change is
 * against the close of the last chart point before today).
 * A login moves the account's deals of its earlier sessions to the archive. Accounts live while
 * the server runs.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.trade.TradeServer
 */
public class TradeServer {
    private static final String DAY = "dd.MM.yyyy";
    private static final String MONEY = "KZT";

    static class Account {
        String login, password, code;
        Map<Long, Double> inPos = new TreeMap<Long, Double>();
        Map<Long, Double> pos = new TreeMap<Long, Double>();
        List<Order> orders = new ArrayList<Order>();
        List<Map<String, Object>> deals = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> arc = new ArrayList<Map<String, Object>>();
        Conn conn;
    }

    static class Order {
        Map<String, Object> json = new HashMap<String, Object>();
        Account owner;
        long instrId, rest;
        boolean sell;
        double price;
    }

    static class Conn {
        Socket sock;
        Account acc;
        Set<Long> subs = new HashSet<Long>();
        long quoteInstr = -1;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Long, Map<String, Object>> instruments = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<Long, List<Map<String, Object>>> charts = new HashMap<Long, List<Map<String, Object>>>();
    private final Map<Long, Long> startQty = new HashMap<Long, Long>();
    private final List<Order> book = new ArrayList<Order>();
    private final List<Conn> conns = new ArrayList<Conn>();
    private long minVersion;
    private double startMoney;
    private long serial = 1000;

    public TradeServer(File data) throws Exception {
        Map<String, Object> root = (Map<String, Object>) new JSONParser().parse(
                new InputStreamReader(new FileInputStream(data), "UTF-8"));
        minVersion = num(root.get("minVersion")).longValue();
        startMoney = num(root.get("startMoney")).doubleValue();
        for (Object item : (List<Object>) root.get("instruments")) {
            Map<String, Object> instr = (Map<String, Object>) item;
            long id = num(instr.get("id")).longValue();
            instruments.put(id, instr);
            startQty.put(id, num(instr.remove("startQty")).longValue());
            List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
            for (Object p : (List<Object>) instr.remove("chart")) {
                List<Object> a = (List<Object>) p;
                Map<String, Object> point = new HashMap<String, Object>();
                point.put("instrId", id);
                point.put("date", new SimpleDateFormat(DAY, Locale.ROOT).parse(a.get(0).toString()).getTime());
                String[] names = {"open", "max", "min", "close", "volume"};
                for (int i = 0; i < names.length; i++) {
                    point.put(names[i], a.get(i + 1));
                }
                points.add(point);
                instr.put("last", a.get(4));
            }
            charts.put(id, points);
            for (Object o : (List<Object>) instr.remove("orders")) {
                List<Object> a = (List<Object>) o;
                place(null, id, num(a.get(0)).longValue() == 1, num(a.get(1)).doubleValue(), num(a.get(2)).longValue(), 0);
            }
        }
    }

    /** Arguments: pairs of login and password, registered at the start. */
    public static void main(String[] args) throws Exception {
        TradeServer server = start();
        for (int i = 0; i + 1 < args.length; i += 2) {
            server.register(args[i], args[i + 1]);
        }
        System.out.println("Trade server on 127.0.0.1:" + Constants.WAR_PORT + " and :" + Constants.REG_PORT);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (a property, so class loaders of tests share it). */
    public static synchronized TradeServer start() throws Exception {
        if (System.getProperty("stubs.trade.running") != null) {
            return null;
        }
        final TradeServer server = new TradeServer(new File(System.getProperty("trade.data", "stubs/trade/instruments.json")));
        listen(Constants.WAR_PORT, new Handler() {
            public void serve(Socket sock) throws IOException {
                server.serveTrade(sock);
            }
        });
        listen(Constants.REG_PORT, new Handler() {
            public void serve(Socket sock) throws IOException {
                Message msg = Message.parseDelimitedFrom(sock.getInputStream());
                if (msg != null) {
                    new Message("registration").put("status", server.register(msg.getString("login"), msg.getString("password")))
                            .writeDelimitedTo(sock.getOutputStream());
                }
            }
        });
        System.setProperty("stubs.trade.running", "true");
        return server;
    }

    interface Handler {
        void serve(Socket sock) throws IOException;
    }

    private static void listen(int port, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket sock = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    handler.serve(sock);
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    try {
                                        sock.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    private static Number num(Object value) {
        return value instanceof Number ? (Number) value : Double.valueOf(value.toString());
    }

    private long next() {
        return ++serial;
    }

    synchronized int register(String login, String password) {
        if (login == null || !login.matches("[A-Za-z0-9_]{3,20}")) {
            return -2;
        }
        if (password == null || password.length() < 6) {
            return -3;
        }
        if (accounts.containsKey(login)) {
            return -1;
        }
        Account acc = new Account();
        acc.login = login;
        acc.password = password;
        acc.code = "S" + next();
        acc.pos.put(0L, startMoney);
        for (Long id : instruments.keySet()) {
            long qty = startQty.get(id);
            if (qty > 0) {
                Map<String, Object> first = charts.get(id).get(0);
                double price = num(first.get("close")).doubleValue();
                acc.arc.add(deal(id, next(), next(), false, new Date(num(first.get("date")).longValue()), price, qty));
                acc.pos.put(id, (double) qty);
                acc.pos.put(0L, acc.pos.get(0L) - price * qty);
            }
        }
        accounts.put(login, acc);
        return 1;
    }

    private void serveTrade(Socket sock) throws IOException {
        Conn conn = new Conn();
        conn.sock = sock;
        try {
            InputStream in = sock.getInputStream();
            Message msg = Message.parseDelimitedFrom(in);
            if (msg == null || !"login".equals(msg.getType()) || !login(conn, msg)) {
                return;
            }
            while ((msg = Message.parseDelimitedFrom(in)) != null) {
                handle(conn, msg);
            }
        } finally {
            synchronized (this) {
                conns.remove(conn);
                if (conn.acc != null && conn.acc.conn == conn) {
                    conn.acc.conn = null;
                }
            }
        }
    }

    private synchronized boolean login(Conn conn, Message msg) {
        Account acc = accounts.get(msg.getString("login"));
        ProtocolFlag flag = ProtocolFlag.INITIAL_LOADING_COMPLETE;
        if (msg.getLong("version") < minVersion) {
            flag = ProtocolFlag.WRONG_PROTOCOL_VERSION;
        } else if (acc == null) {
            flag = ProtocolFlag.USER_WAS_NOT_FOUND;
        } else if (!acc.password.equals(msg.getString("password"))) {
            flag = ProtocolFlag.PASSWORD_ERROR;
        } else if (acc.conn != null) {
            flag = ProtocolFlag.USER_ALREADY_CONNECTED;
        } else {
            acc.conn = conn;
            conn.acc = acc;
            conns.add(conn);
            acc.arc.addAll(acc.deals);
            acc.deals.clear();
            acc.inPos = new TreeMap<Long, Double>(acc.pos);
            send(conn, new Message("account").put("code", acc.code));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Long id : instruments.keySet()) {
                list.add(instrument(id));
            }
            send(conn, new Message("instruments").put("list", list));
            sendAccount(acc);
        }
        send(conn, new Message("login").put("flag", flag.getValue()));
        return flag == ProtocolFlag.INITIAL_LOADING_COMPLETE;
    }

    private synchronized void handle(Conn conn, Message msg) {
        String type = msg.getType();
        Account acc = conn.acc;
        if ("subscribe".equals(type)) {
            conn.subs.clear();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Object id : (List<Object>) msg.get("instruments")) {
                conn.subs.add(num(id).longValue());
                if (instruments.containsKey(num(id).longValue())) {
                    list.add(instrument(num(id).longValue()));
                }
            }
            send(conn, new Message("instruments").put("list", list));
        } else if ("quoteSubscribe".equals(type)) {
            conn.quoteInstr = msg.getLong("instrId");
            sendBook(conn, conn.quoteInstr);
        } else if ("order".equals(type)) {
            long expire = 0;
            try {
                expire = msg.getString("expired") != null ? new SimpleDateFormat(DAY, Locale.ROOT).parse(msg.getString("expired")).getTime() : 0;
            } catch (Exception e) {
                // no expiry
            }
            place(acc, msg.getLong("instrId"), msg.getLong("side") == 1, num(msg.get("price")).doubleValue(), msg.getLong("qty"), expire);
        } else if ("reject".equals(type)) {
            for (Order order : acc.orders) {
                if (order.json.get("transSerial").equals(msg.getLong("transSerial")) && book.remove(order)) {
                    order.json.put("status", order.rest == num(order.json.get("quantity")).longValue() ? 6L : 8L);
                    changed(order.instrId, acc);
                }
            }
        } else if ("arcDeals".equals(type)) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> deal : acc.arc) {
                if (deal.get("instrId").equals(msg.getLong("instrId"))) {
                    list.add(deal);
                }
            }
            send(conn, new Message("arcDeals").put("instrId", msg.getLong("instrId")).put("list", list));
        }
    }

    /** A new order: matched against the resting orders of the other side, the rest rests. */
    private void place(Account owner, long instrId, boolean sell, double price, long qty, long expire) {
        Order order = new Order();
        order.owner = owner;
        order.instrId = instrId;
        order.sell = sell;
        order.price = price;
        order.rest = qty;
        Map<String, Object> json = order.json;
        long serial = next();
        json.put("id", serial);
        json.put("transSerial", serial);
        json.put("ordSerial", next());
        json.put("instrId", instrId);
        json.put("direct", sell ? 1L : 0L);
        json.put("dateTime", new Date().getTime());
        json.put("price", price);
        json.put("quantity", qty);
        json.put("volume", price * qty);
        json.put("remainder", qty);
        json.put("expireDate", expire);
        json.put("account", owner != null ? owner.code : "");
        Set<Account> touched = new HashSet<Account>();
        if (owner != null) {
            owner.orders.add(order);
            touched.add(owner);
        }
        if (!instruments.containsKey(instrId) || price <= 0 || qty <= 0) {
            json.put("status", 4L);
        } else {
            if (owner != null && !owner.pos.containsKey(instrId)) {
                owner.pos.put(instrId, 0d);
            }
            while (order.rest > 0) {
                Order best = best(instrId, !sell);
                if (best == null || (sell ? best.price < price : best.price > price)) {
                    break;
                }
                trade(order, best, touched);
            }
            json.put("status", order.rest == 0 ? 3L : order.rest == qty ? 1L : 2L);
            if (order.rest > 0) {
                book.add(order);
            }
        }
        changed(instrId, touched.toArray(new Account[0]));
    }

    private Order best(long instrId, boolean sell) {
        Order best = null;
        for (Order o : book) {
            if (o.instrId == instrId && o.sell == sell && (best == null || (sell ? o.price < best.price : o.price > best.price))) {
                best = o;
            }
        }
        return best;
    }

    private void trade(Order taker, Order maker, Set<Account> touched) {
        long qty = Math.min(taker.rest, maker.rest);
        double price = maker.price;
        long dealSerial = next();
        Date now = new Date();
        for (Order o : new Order[]{taker, maker}) {
            o.rest -= qty;
            o.json.put("remainder", o.rest);
            o.json.put("status", o.rest == 0 ? 3L : 2L);
            if (o.rest == 0) {
                book.remove(o);
            }
            if (o.owner != null) {
                o.owner.deals.add(deal(o.instrId, dealSerial, num(o.json.get("ordSerial")).longValue(), o.sell, now, price, qty));
                o.owner.pos.put(o.instrId, o.owner.pos.get(o.instrId) + (o.sell ? -qty : qty));
                o.owner.pos.put(0L, o.owner.pos.get(0L) + (o.sell ? price * qty : -price * qty));
                touched.add(o.owner);
            }
        }
        Map<String, Object> instr = instruments.get(taker.instrId);
        instr.put("last", price);
        instr.put("lastQty", qty);
        String today = new SimpleDateFormat(DAY, Locale.ROOT).format(now);
        instr.put("lastTradeDate", today);
        instr.put("dealsCount", (instr.get("dealsCount") != null ? num(instr.get("dealsCount")).longValue() : 0) + 1);
        double scale = Math.pow(10, num(instr.get("decSize")).intValue());
        instr.put("tradeVolume", Math.round(((instr.get("tradeVolume") != null ? num(instr.get("tradeVolume")).doubleValue() : 0) + price * qty) * scale) / scale);
        // today's chart point
        List<Map<String, Object>> points = charts.get(taker.instrId);
        Map<String, Object> last = points.get(points.size() - 1);
        if (!today.equals(new SimpleDateFormat(DAY, Locale.ROOT).format(new Date(num(last.get("date")).longValue())))) {
            last = new HashMap<String, Object>();
            last.put("instrId", taker.instrId);
            last.put("date", now.getTime());
            last.put("open", price);
            last.put("max", price);
            last.put("min", price);
            last.put("volume", 0L);
            points.add(last);
        }
        // the day's figures from its deals: open, lowest and highest with their quantities, the
        // average price, and the change of the last price against the previous close
        long dayQty = num(last.get("volume")).longValue();
        boolean first = dayQty == 0 || !instr.containsKey("open");
        if (first) {
            instr.put("open", price);
            instr.put("openQty", qty);
        }
        if (first || price < num(instr.get("min")).doubleValue()) {
            instr.put("min", price);
            instr.put("minQty", qty);
        }
        if (first || price > num(instr.get("max")).doubleValue()) {
            instr.put("max", price);
            instr.put("maxQty", qty);
        }
        instr.put("avg", first ? price : (num(instr.get("avg")).doubleValue() * dayQty + price * qty) / (dayQty + qty));
        double close = num(points.get(points.size() - 2).get("close")).doubleValue();
        instr.put("lastDiff", String.format(Locale.ROOT, "%." + num(instr.get("decSize")).intValue() + "f", price - close));
        instr.put("lastPrc", String.format(Locale.ROOT, "%.2f%%", (price - close) / close * 100));
        last.put("max", Math.max(num(last.get("max")).doubleValue(), price));
        last.put("min", Math.min(num(last.get("min")).doubleValue(), price));
        last.put("close", price);
        last.put("volume", num(last.get("volume")).longValue() + qty);
    }

    private Map<String, Object> deal(long instrId, long dealSerial, long ordSerial, boolean sell, Date time, double price, long qty) {
        Map<String, Object> deal = new HashMap<String, Object>();
        deal.put("id", next());
        deal.put("instrId", instrId);
        deal.put("dealSerial", dealSerial);
        deal.put("ordSerial", ordSerial);
        deal.put("direct", sell ? 1L : 0L);
        deal.put("status", 0L);
        deal.put("dateTime", time.getTime());
        deal.put("price", price);
        deal.put("quantity", qty);
        deal.put("volume", price * qty);
        return deal;
    }

    /** The instrument's data with the best prices of its book. */
    private Map<String, Object> instrument(long id) {
        Map<String, Object> instr = new HashMap<String, Object>(instruments.get(id));
        Order bid = best(id, false);
        Order ask = best(id, true);
        instr.put("bid", bid != null ? bid.price : 0d);
        instr.put("bidQty", bid != null ? level(id, false, bid.price) : 0L);
        instr.put("ask", ask != null ? ask.price : 0d);
        instr.put("askQty", ask != null ? level(id, true, ask.price) : 0L);
        return instr;
    }

    private long level(long instrId, boolean sell, double price) {
        long qty = 0;
        for (Order o : book) {
            if (o.instrId == instrId && o.sell == sell && o.price == price) {
                qty += o.rest;
            }
        }
        return qty;
    }

    /** After a change of the instrument's book: the accounts' data, the instrument, the book. */
    private void changed(long instrId, Account... touched) {
        for (Account acc : touched) {
            sendAccount(acc);
        }
        if (!instruments.containsKey(instrId)) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(instrument(instrId));
        for (Conn conn : conns) {
            if (conn.subs.contains(instrId)) {
                send(conn, new Message("instruments").put("list", list));
            }
            if (conn.quoteInstr == instrId) {
                sendBook(conn, instrId);
            }
        }
    }

    private void sendBook(Conn conn, long instrId) {
        TreeMap<Double, long[]> levels = new TreeMap<Double, long[]>();
        for (Order o : book) {
            if (o.instrId == instrId) {
                if (!levels.containsKey(o.price)) {
                    levels.put(o.price, new long[2]);
                }
                levels.get(o.price)[o.sell ? 0 : 1] += o.rest;
            }
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Double, long[]> e : levels.descendingMap().entrySet()) {
            Map<String, Object> level = new HashMap<String, Object>();
            level.put("instrId", instrId);
            level.put("price", e.getKey());
            level.put("qtySell", e.getValue()[0]);
            level.put("qtyBuy", e.getValue()[1]);
            list.add(level);
        }
        send(conn, new Message("quotes").put("instrId", instrId).put("list", list));
        if (charts.containsKey(instrId)) {
            send(conn, new Message("chart").put("instrId", instrId).put("list", charts.get(instrId)));
        }
    }

    /** Positions, orders and deals of the account, to its connection. */
    private void sendAccount(Account acc) {
        if (acc.conn == null) {
            return;
        }
        List<Map<String, Object>> positions = new ArrayList<Map<String, Object>>();
        for (Long id : acc.pos.keySet()) {
            double buy = 0, sell = 0;
            for (Order o : book) {
                if (o.owner == acc && (id == 0 || o.instrId == id)) {
                    double amount = id == 0 ? o.rest * o.price : o.rest;
                    if (o.sell) {
                        sell += amount;
                    } else {
                        buy += amount;
                    }
                }
            }
            double curr = acc.pos.get(id);
            Map<String, Object> pos = new HashMap<String, Object>();
            pos.put("id", id);
            pos.put("instrum", id == 0 ? MONEY : instruments.get(id).get("symbol"));
            pos.put("code", acc.code);
            pos.put("inPos", acc.inPos.containsKey(id) ? acc.inPos.get(id) : 0d);
            pos.put("currPos", curr);
            pos.put("restPos", id == 0 ? curr - buy : curr - sell);
            pos.put("buyPlanPos", buy);
            pos.put("sellPlanPos", sell);
            positions.add(pos);
        }
        List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
        for (Order o : acc.orders) {
            orders.add(o.json);
        }
        send(acc.conn, new Message("positions").put("list", positions));
        send(acc.conn, new Message("orders").put("list", orders));
        send(acc.conn, new Message("deals").put("list", acc.deals));
    }

    private void send(Conn conn, Message msg) {
        try {
            OutputStream out = conn.sock.getOutputStream();
            msg.writeDelimitedTo(out);
        } catch (IOException e) {
            // the connection's reader ends it
        }
    }
}
