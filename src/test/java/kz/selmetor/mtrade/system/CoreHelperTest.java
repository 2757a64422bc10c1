package kz.selmetor.mtrade.system;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.selmetor.mtrade.TabScreensTest;
import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.db.CDQuoteObject;
import kz.selmetor.mtrade.db.CDSubAccountObject;
import kz.selmetor.mtrade.db.CDTransitObject;
import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.protocol.ProtocolFlag;
import stubs.trade.TradeServer;

/** CoreHelper against the trading server replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelperTest {
    /**
     * Static so it keeps counting across the new instance JUnit creates for each test; together
     * with the nanoTime part it keeps each generated login distinct within a run.
     */
    private static int users;
    /**
     * Every intent the receiver got, in arrival order; tests clear it before an action so last()
     * sees only the answers to that action.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private CoreHelper core;
    /**
     * Null at the start of every test, since each test runs on a new instance, so the first
     * login() of a test always registers a new user.
     */
    private String login;

    /**
     * Runs once for the class; every test shares this one server and the users it has registered.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TradeServer.start();
    }

    @Before
    public void setUp() {
        core = CoreHelper.share();
        core.initSettings(RuntimeEnvironment.getApplication());
        // connect() finds the server through these stored settings, which loginErrorsGetTheirFlags
        // relies on when it later points storage_port at its own socket.
        CoreHelper.setString("127.0.0.1", "storage_ip");
        CoreHelper.setString(Constants.WAR_PORT.toString(), "storage_port");
        // Appends to the list only when the main looper is idled, which waitUntil does.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver is registered for both actions, so received holds them interleaved in the
        // order they were sent.
        for (String name : new String[]{"ntf_login_status", "ntf_update_transit_view"}) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(name));
        }
    }

    @After
    public void tearDown() {
        // Ends the connection each test opened; the next test connects again through login().
        core.disconnect();
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s of sleeping), idling the main looper before
     * each check so that queued broadcasts are in received first; throws AssertionError when the
     * condition never holds.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Logs in, registering (as RegistrationDialog does) a new user first. */
    private ProtocolFlag login(String password) throws Exception {
        if (login == null) {
            // For example nanoTime mod 100000000 = 42 on the third user of the run gives
            // "user42_3".
            login = "user" + System.nanoTime() % 100000000 + "_" + (++users);
            TabScreensTest.register(login);
        }
        // Cleared so that the wait below cannot be satisfied by a status left over from an earlier
        // login.
        received.clear();
        core.connect(false, login, password);
        waitUntil(() -> last("ntf_login_status") != null);
        // A status intent without the extra gives -1, which is passed to getFromInt like any other
        // value.
        return ProtocolFlag.getFromInt(last("ntf_login_status").getIntExtra("extra_info_value", -1));
    }

    /**
     * The latest intent with that action since the last clear, or null; the ternary keeps the
     * earlier match when a later intent has another action.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            found = name.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /**
     * A limit-style order on instrument "1" for the helper's trade account; price and quantity
     * stay strings exactly as the tests pass them.
     */
    private void order(String side, String price, String qty) {
        NewOrder order = new NewOrder();
        order.instrId = "1";
        order.code = core.getTradeAccount();
        order.side = side;
        order.ordType = "1";
        order.price = price;
        order.qty = qty;
        core.sendOrder(order);
    }

    /**
     * The current position of the sub-account whose symbol matches, or -1 when no sub-account
     * does.
     */
    private double position(String symbol) {
        for (CDSubAccountObject subAccount : core.getSubAccounts()) {
            if (subAccount.getInstrum().equals(symbol)) {
                return subAccount.getCurrPos();
            }
        }
        return -1;
    }

    @Test
    public void registeredUserLogsInWithItsData() throws Exception {
        assertEquals(ProtocolFlag.INITIAL_LOADING_COMPLETE, login("secret1"));
        assertEquals(3, core.getInstruments(false).size());
        assertTrue(core.getTradeAccount().length() > 0);
        assertEquals(100, position("AAA"), 0);
        // every instrument is active until a choice is saved
        assertEquals(3, core.getInstruments(true).size());
        // Once a choice holding only id 2 is saved, getInstruments(true) narrows from 3 to that
        // one instrument, "BBB".
        CoreHelper.setActiveInstr(new ArrayList<Long>(Arrays.asList(2L)));
        assertEquals("BBB", core.getInstruments(true).get(0).getSymbol());
        assertEquals(1, core.getInstruments(true).size());

        // An order placed before disconnecting must come back in the order list after the next
        // login.
        order("0", "70", "3");
        waitUntil(() -> core.getOrders().size() == 1);
        core.disconnect();
        ProtocolFlag flag = login("secret1");
        // A login straight after disconnect can be refused with USER_ALREADY_CONNECTED, so it is
        // retried up to 20 times, 50 ms apart, before the flag is checked.
        for (int i = 0; i < 20 && flag == ProtocolFlag.USER_ALREADY_CONNECTED; i++) {
            Thread.sleep(50);
            flag = login("secret1");
        }
        assertEquals(ProtocolFlag.INITIAL_LOADING_COMPLETE, flag);
        assertEquals(1, core.getOrders().size());
    }

    @Test
    public void loginErrorsGetTheirFlags() throws Exception {
        // The first login() registers the user with no password, so "wrong12" is refused with
        // PASSWORD_ERROR.
        assertEquals(ProtocolFlag.PASSWORD_ERROR, login("wrong12"));
        String known = login;
        // The "nobody_" prefix can never match a generated "user" name, so this login is unknown
        // to the server.
        login = "nobody_" + users;
        assertEquals(ProtocolFlag.USER_WAS_NOT_FOUND, login("secret1"));

        login = known;
        // A second raw connection logs the same user in with the protocol's delimited messages and
        // reads until the "login" answer, so that session is open before the helper tries and gets
        // USER_ALREADY_CONNECTED.
        Socket other = new Socket("127.0.0.1", Constants.WAR_PORT);
        other.setSoTimeout(Constants.TIME_OUT);
        Message.getLogin(login, "secret1", false).writeDelimitedTo(other.getOutputStream());
        Message answer;
        do {
            answer = Message.parseDelimitedFrom(other.getInputStream());
        } while (!"login".equals(answer.getType()));
        assertEquals(ProtocolFlag.USER_ALREADY_CONNECTED, login("secret1"));
        other.close();

        // a server that answers "wait" (NO_ERRORS) and then ends the connection
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CoreHelper.setString("" + server.getLocalPort(), "storage_port");
            received.clear();
            core.connect(false, login, "secret1");
            // Reads one request, answers a login message with NO_ERRORS and closes the socket at
            // the end of the try block; the helper must then report SYSTEM_ERROR.
            try (Socket sock = server.accept()) {
                Message.parseDelimitedFrom(sock.getInputStream());
                new Message("login").put("flag", ProtocolFlag.NO_ERRORS.getValue()).writeDelimitedTo(sock.getOutputStream());
            }
            waitUntil(() -> last("ntf_login_status") != null && last("ntf_login_status")
                    .getIntExtra("extra_info_value", -1) == ProtocolFlag.SYSTEM_ERROR.getValue());
        }
    }

    @Test
    public void newOrderShowsInOrdersAndBook() throws Exception {
        login("secret1");
        // The current instrument is set before subscribing, so the quotes and chart that arrive
        // are for instrument 1.
        core.currInstrument = core.getInstrument("1");
        core.initQuoteChartSubscription();
        received.clear();
        order("0", "71.5", "7");
        waitUntil(() -> core.getOrders().size() == 1);
        CDTransitObject order = core.getOrders().get(0);
        assertEquals(1, order.getStatus().intValue());
        assertEquals(71.5, order.getPrice(), 0);
        assertEquals(1, last("ntf_update_transit_view").getIntExtra("extra_info_value", 0));
        // Waits for a book level at 71.5 whose buy quantity is at least 7, not exactly 7.
        waitUntil(() -> {
            for (CDQuoteObject quote : core.getQuote()) {
                if (quote.getPrice() == 71.5 && quote.getQtyBuy() >= 7) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(core.getChart().size() > 0);
    }

    @Test
    public void crossingOrderBecomesDeal() throws Exception {
        login("secret1");
        CDInstrObject instr = core.getInstrument("1");
        // Buying 10 at the ask crosses the book, so one deal appears and the AAA position goes
        // from the 100 seen at login to 110.
        order("0", instr.getAsk().toString(), "10");
        waitUntil(() -> core.getDeals().size() == 1 && position("AAA") == 110);
        assertEquals(3, core.getOrders().get(0).getStatus().intValue());
        assertEquals(10, core.getDeals().get(0).getQuantity().longValue());
        assertEquals(instr.getAsk(), core.getDeals().get(0).getPrice());
    }

    @Test
    public void rejectionChangesStatus() throws Exception {
        login("secret1");
        order("0", "60", "2");
        waitUntil(() -> core.getOrders().size() == 1);
        final CDTransitObject order = core.getOrders().get(0);
        // Rejects by the order's transaction serial, given as a string.
        core.rejectOrder(order.getTransSerial().toString());
        // the object the screen holds changes in place
        waitUntil(() -> order.getStatus() == 6);
    }

    @Test
    public void archivedDealsLoadForInstrument() throws Exception {
        login("secret1");
        // Archived deals arrive after login, so the test waits for AAA to be marked as loaded
        // before reading them.
        waitUntil(() -> core.getLoadedArcDeals().contains("AAA"));
        assertEquals(1, core.getArcDeals("AAA").size());
        assertEquals(100, core.getArcDeals("AAA").get(0).getQuantity().longValue());
    }

    @Test
    public void numberFormats() {
        CDInstrObject instr = new CDInstrObject(1L);
        instr.setDecSize(3L);
        // With decSize 3, 1234567.1249 rounds to 1234567.125 and the integer part is grouped by
        // spaces.
        assertEquals("1 234 567.125", CoreHelper.roundDouble(instr, 1234567.1249));
        // The double 2.675 is stored just below 2.675, yet the expected text is "2.68".
        assertEquals("2.68", CoreHelper.roundDouble(2.675));
        assertEquals("0.00", CoreHelper.roundDouble((Double) null));
        // Zero is shown as "-" rather than "0".
        assertEquals("-", CoreHelper.splitLong(0L));
        assertEquals("-1 234 567", CoreHelper.splitLong(-1234567L));
        // Spaces are dropped and a comma is read as the decimal point; text that does not parse
        // gives 0.
        assertEquals(1234.5, CoreHelper.parseDouble("1 234,5"), 0);
        assertEquals(0, CoreHelper.parseDouble("abc"), 0);
    }

    @Test
    public void columnRotationWrapsAndPersists() {
        // A stored value of 6 makes the next first-column position wrap to 0, and the following
        // one, 1, is written back to the same key.
        CoreHelper.setInteger(6, "storage_instr_col_one");
        assertEquals(0, CDInstrObject.nextPosColOne());
        assertEquals(1, CDInstrObject.nextPosColOne());
        assertEquals(1, CoreHelper.getInteger("storage_instr_col_one"));
        assertEquals(1, CDInstrObject.nextPosColTwo());
        assertEquals(0, CDInstrObject.nextPosColTwo());
    }

    @Test
    public void unknownFlagReachesDefault() {
        // A value with no matching flag, such as 999, maps to UNKNOWN.
        assertEquals(ProtocolFlag.UNKNOWN, ProtocolFlag.getFromInt(999));
    }
}
