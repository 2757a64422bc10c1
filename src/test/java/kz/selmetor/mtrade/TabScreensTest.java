/*
 * Tests the tab screen and its screens against TradeServer. Each test first registers a new user
 * through the registration port and connects through CoreHelper. It waits for the login-status
 * broadcast to report that initial loading is complete and for AAA to be among the loaded archived
 * deals, and only then builds TabBarActivity. Screens are reached through current(), which looks
 * through a tab's ActivityGroup to its current child. Rows are read by building each row view from
 * the list's adapter. Server data is awaited with waitFor, which LoginViewTest also reuses, along
 * with idle and register.
 */
package kz.selmetor.mtrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kz.selmetor.mtrade.dialogs.ArcDealsDialog;
import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.protocol.ProtocolFlag;
import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.TabGroupActivity;
import kz.selmetor.mtrade.system.UIButton;
import kz.selmetor.trade.simulator.R;
import stubs.trade.TradeServer;

/**
 * The tab screen and its screens against the trading server replacement on loopback, each test
 * with a new user logged in as LoginView does it.
 */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {
    /**
     * Added to the login next to the time, so two logins made within the same millisecond still
     * differ.
     */
    private static int users;
    private ActivityController<TabBarActivity> controller;
    private TabBarActivity tabs;
    private BroadcastReceiver loginStatus;

    @Before
    public void login() throws Exception {
        TradeServer.start();
        CoreHelper.share().initSettings(RuntimeEnvironment.getApplication());
        CoreHelper.setString("127.0.0.1", "storage_ip");
        CoreHelper.setString(Constants.WAR_PORT.toString(), "storage_port");

        // For example "tab12345678_0": the time modulo 100000000, then the counter.
        String login = "tab" + (System.currentTimeMillis() % 100000000) + "_" + users++;
        register(login);
        // A one-element array lets the anonymous receiver write a value that the lambda below
        // reads, since both may capture only effectively final locals.
        final int[] flag = {0};
        // The receiver is registered before connect(), so no login-status broadcast sent during
        // the connection is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(loginStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flag[0] = intent.getIntExtra("extra_info_value", 0);
            }
        }, new IntentFilter("ntf_login_status"));
        CoreHelper.share().connect(false, login, "secret1");
        // Both conditions are needed: the loading flag alone does not show that AAA's archived
        // deals, used by the portfolio test, have arrived.
        waitFor(() -> flag[0] == ProtocolFlag.INITIAL_LOADING_COMPLETE.getValue()
                && CoreHelper.share().getLoadedArcDeals().contains("AAA"));

        // Reset because the static depth would otherwise carry over from an earlier test's tab
        // activity.
        TabBarActivity.sessionDepth = 0;
        tabs = (controller = Robolectric.buildActivity(TabBarActivity.class).setup()).get();
    }

    /** Leaving the tab screen logs out; its screens stop listening. */
    @After
    public void logout() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(loginStatus);
        controller.pause().stop().destroy();
        // Destroying the tab screen must clear CoreHelper.msgActivity, so that no screen keeps
        // receiving messages.
        assertNull(CoreHelper.msgActivity);
    }

    @Test
    public void instrumentsRotateColumnsAndChoose() {
        // msgActivity points at the tab activity while it is up.
        assertSame(tabs, CoreHelper.msgActivity);
        InstrumentView view = (InstrumentView) current();
        ListView list = (ListView) view.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("AAA", "BBB", "CCC"), texts(list, R.id.instrum_name));

        // column rotation: header and rows follow, the choice is stored for the next screen
        view.findViewById(R.id.edit_col_0).performClick();
        // One click moves the first column to choice 1, which is stored; the header and every row
        // then show that column.
        assertEquals(1, CoreHelper.getInteger("storage_instr_col_one"));
        assertEquals("Изм.", texts(list, R.id.col_0_name).get(0));
        // A second instrument screen reads the stored choice, and its header shows the padded
        // column name.
        ActivityController<InstrumentView> again = Robolectric.buildActivity(InstrumentView.class).setup();
        assertEquals("   Изм.   ", text(again.get(), R.id.edit_col_0));
        again.destroy();

        // choosing instruments: BBB unticked and saved, the list reloads without it
        view.findViewById(R.id.edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Row 1, BBB, is toggled; after saving, the active ids are 1 and 3, and the list reloads
        // with two rows.
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(1);
        dialog.findViewById(R.id.btn_action).performClick();
        assertEquals(Arrays.asList(1L, 3L), CoreHelper.getActiveInstr());
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("AAA", "CCC"), texts(list, R.id.instrum_name));
    }

    @Test
    public void quoteOpensNewOrderWithStepsAndRefusesZero() {
        TabGroupActivity group = openQuote();
        QuoteView quote = (QuoteView) current();
        assertSame(group, quote.getParent());
        ListView levels = (ListView) quote.findViewById(R.id.listView);
        // The book's first row: price 87.13, with 120 in the sell column.
        assertEquals("87.13", texts(levels, R.id.price).get(0));
        assertEquals("120", texts(levels, R.id.sell).get(0));
        // The chart's first child must have drawn something different from a blank bitmap of the
        // same size.
        assertTrue(painted(((FrameLayout) quote.findViewById(R.id.chart)).getChildAt(0)));

        // the top sell level: a buy at its price
        shadowOf(levels).performItemClick(0);
        // Clicking the top level opens NewOrderView in the same group, as a buy at that level's
        // price.
        NewOrderView order = (NewOrderView) current();
        assertSame(group, order.getParent());
        assertEquals("87.13", text(order, R.id.price));
        assertEquals("Купить", text(order, R.id.direction));

        // Price up once and down twice makes one step down; quantity up three times and down once
        // makes two steps up.
        for (int id : new int[]{R.id.price_up, R.id.price_down, R.id.price_down, R.id.qty_up, R.id.qty_up, R.id.qty_up, R.id.qty_down})
            order.findViewById(id).performClick();
        // 87.13 minus one step gives 87.12, which shows a step of 0.01; the volume is 87.12 × 2 =
        // 174.24.
        assertEquals("87.12", text(order, R.id.price));
        assertEquals("2", text(order, R.id.qty));
        assertEquals("174.24", text(order, R.id.volume));

        ((EditText) order.findViewById(R.id.qty)).setText("0");
        // A zero quantity is refused with an alert before any confirmation dialog appears.
        order.findViewById(R.id.order).performClick();
        assertEquals("Укажите цену и количество", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Back returns to QuoteView inside the same group.
        order.findViewById(R.id.back).performClick();
        assertSame(QuoteView.class, current().getClass());
    }

    @Test
    public void ordersReachTheServerAndRejectFollowsStatus() {
        openQuote();
        // A buy of 3 at 80.00 stays below the top sell level of 87.13 and rests; a buy of 1 at
        // 90.00 crosses it.
        placeOrder("80.00", "3");
        placeOrder("90.00", "1");

        // Tab 1 is the orders screen.
        tabs.getTabHost().setCurrentTab(1);
        OrderView orders = (OrderView) current();
        ListView list = (ListView) orders.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // newest first: the crossing buy traded, the other rests
        assertEquals(Arrays.asList("Сделка", "Активна"), texts(list, R.id.status));
        TextView reject = (TextView) orders.findViewById(R.id.reject);
        // Reject becomes clickable only when the selected order is still active.
        shadowOf(list).performItemClick(0);
        assertFalse(reject.isClickable());
        shadowOf(list).performItemClick(1);
        assertTrue(reject.isClickable());

        // Confirming the reject sends it to the server; the status text of row 1 changes once the
        // reply arrives.
        reject.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> "Остаток снят инвестором".equals(texts(list, R.id.status).get(1)));
        // The same order, read from CoreHelper's order list at index 1, ends with status 6.
        assertEquals(6L, (long) CoreHelper.share().getOrders().get(1).getStatus());
    }

    @Test
    public void portfolioShowsPositionsAndArchivedDeals() {
        tabs.getTabHost().setCurrentTab(2);
        PortfolioView portfolio = (PortfolioView) current();
        ListView list = (ListView) portfolio.findViewById(R.id.listView);
        // The currency row and instrument rows have instrum_name, and the deals header has title;
        // texts takes the first of these ids that each row has.
        assertEquals(Arrays.asList("KZT", "AAA", "CCC", "Сделки"), texts(list, R.id.instrum_name, R.id.title));
        // The arrow is hidden on the currency row and shown on an instrument row, matching which
        // rows open a dialog.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.arrow).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.arrow).getVisibility());

        // Clicking the currency row opens no dialog at all.
        shadowOf(list).performItemClick(0);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(list).performItemClick(1);
        // Clicking AAA's row opens its archived deals: one deal of 100 at 88.57.
        ArcDealsDialog dialog = (ArcDealsDialog) ShadowDialog.getLatestDialog();
        ListView deals = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(Arrays.asList("88.57"), texts(deals, R.id.price));
        assertEquals(Arrays.asList("100"), texts(deals, R.id.qty));
    }

    @Test
    public void chartButtonsRedraw() {
        openQuote();
        // The zoom button starts ChartView through the application context, so the intent is read
        // from the application's shadow.
        current().findViewById(R.id.chart_zoom).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ChartView> controller = Robolectric.buildActivity(ChartView.class, intent).setup();
        ChartView chart = controller.get();
        // Runs the posted tasks so that the chart has its data before the first drawing.
        idle();
        View candles = ((FrameLayout) chart.findViewById(R.id.chart)).getChildAt(0);
        // The drawing of the default period, used as the baseline for comparison.
        Bitmap threeMonths = render(candles);

        // Picking one year must change the drawing; the chosen period's label turns gray, and
        // three months turns to 0xFF0071FF.
        chart.findViewById(R.id.oneYear).performClick();
        Bitmap year = render(candles);
        assertFalse(year.sameAs(threeMonths));
        assertEquals(Color.GRAY, ((TextView) chart.findViewById(R.id.oneYear)).getCurrentTextColor());
        assertEquals(0xFF0071FF, ((TextView) chart.findViewById(R.id.threeMonth)).getCurrentTextColor());

        // Switching to candles must change the drawing again, and the candle label turns to
        // 0xFF0071FF.
        chart.findViewById(R.id.candle).performClick();
        assertFalse(render(candles).sameAs(year));
        assertEquals(0xFF0071FF, ((TextView) chart.findViewById(R.id.candle)).getCurrentTextColor());
        controller.pause().stop().destroy();
    }

    @Test
    public void newsListOpensTheReader() throws Exception {
        // Port 0 picks a free port; the feed's item links point back to this server.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + feed.getAddress().getPort();
        byte[] rss = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Биржа</title>"
                + "<item><title>Итоги торгов</title><link>" + base + "/news/1</link><pubDate>Fri, 11 Dec 2026 18:00:00 +0600</pubDate></item>"
                + "<item><title>Новый выпуск облигаций</title><link>" + base + "/news/2</link><pubDate>Thu, 10 Dec 2026 12:00:00 +0600</pubDate></item>"
                + "</channel></rss>").getBytes("UTF-8");
        // Only /rss is served; the reader is checked by the URL it loads, not by fetching the
        // page.
        feed.createContext("/rss", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        feed.start();
        try {
            // The feed address is stored before the news tab opens, so the screen reads this one.
            CoreHelper.setString(base + "/rss", "storage_rss_url");
            tabs.getTabHost().setCurrentTab(3);
            ListView list = (ListView) current().findViewById(R.id.listView);
            waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList("Итоги торгов", "Новый выпуск облигаций"), texts(list, R.id.text));
            // The date is shown as the feed gives it, without reformatting.
            assertEquals("Thu, 10 Dec 2026 12:00:00 +0600", texts(list, R.id.date).get(1));

            // Clicking item 1 starts ReadRssView, and its WebView loads that item's link.
            shadowOf(list).performItemClick(1);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<ReadRssView> reader = Robolectric.buildActivity(ReadRssView.class, intent).setup();
            assertEquals(base + "/news/2", shadowOf((WebView) reader.get().findViewById(R.id.webView)).getLastLoadedUrl());
            reader.pause().stop().destroy();
        } finally {
            // Stops the feed even when an assertion has failed.
            feed.stop(0);
        }
    }

    @Test
    public void uiButtonTintsWhilePressed() {
        // The add button is on the first tab's current screen.
        UIButton add = (UIButton) current().findViewById(R.id.add);
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While pressed, the button is tinted with argb(100, 30, 30, 30); on release the tint's
        // alpha returns to 0.
        assertEquals(Color.argb(100, 30, 30, 30), ((PorterDuffColorFilter) add.getColorFilter()).getColor());
        add.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, Color.alpha(((PorterDuffColorFilter) add.getColorFilter()).getColor()));
    }

    /** AAA's order book inside the instruments tab's group, once the server's book and chart are in. */
    private TabGroupActivity openQuote() {
        ListView list = (ListView) current().findViewById(R.id.listView);
        // Waits for the three instruments, clicks AAA, then waits for at least four book rows and
        // at least 12 chart points from the server.
        waitFor(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(0);
        waitFor(() -> ((ListView) current().findViewById(R.id.listView)).getAdapter().getCount() >= 4
                && CoreHelper.share().getChart().size() >= 12);
        // Returns the instruments tab's group, which QuoteView and NewOrderView must both have as
        // their parent.
        return (TabGroupActivity) tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** A buy of AAA through the order button of QuoteView, NewOrderView and its confirmation. */
    private void placeOrder(String price, String qty) {
        // The order button opens NewOrderView; after the confirmation, the screen must be back on
        // QuoteView.
        current().findViewById(R.id.order).performClick();
        NewOrderView order = (NewOrderView) current();
        ((EditText) order.findViewById(R.id.price)).setText(price);
        ((EditText) order.findViewById(R.id.qty)).setText(qty);
        order.findViewById(R.id.order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertSame(QuoteView.class, current().getClass());
    }

    private Activity current() {
        Activity tab = tabs.getLocalActivityManager().getCurrentActivity();
        // A tab that is not a group is returned as it is.
        return tab instanceof ActivityGroup ? ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity() : tab;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the first of the ids found in each row. */
    private static List<String> texts(ListView list, int... ids) {
        // Rows that have none of the ids are skipped, so the list returned can be shorter than the
        // row count.
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids) {
                if (row.findViewById(id) != null) {
                    result.add(((TextView) row.findViewById(id)).getText().toString());
                    break;
                }
            }
        }
        return result;
    }

    private static Bitmap render(View view) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean painted(View view) {
        idle();
        Bitmap bitmap = render(view);
        // A freshly created bitmap is fully transparent, so any drawn pixel makes the two differ.
        return !bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** Registers the login with password secret1, as RegistrationDialog does. */
    public static void register(String login) throws Exception {
        // Sends the registration message over the registration port and requires a status of 1 in
        // the reply.
        try (Socket sock = new Socket("127.0.0.1", Constants.REG_PORT)) {
            Message.getRegistration(login, "secret1").writeDelimitedTo(sock.getOutputStream());
            assertEquals(1, Message.parseDelimitedFrom(sock.getInputStream()).getInteger("status"));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, then asserts
     * the condition once more. An exception from the condition is wrapped in an AssertionError; a
     * failed assertTrue propagates unchanged.
     */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000 && !condition.call(); i++) {
                idle();
                Thread.sleep(10);
            }
            assertTrue(condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
