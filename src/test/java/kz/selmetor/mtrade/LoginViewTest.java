package kz.selmetor.mtrade;

import static kz.selmetor.mtrade.TabScreensTest.idle;
import static kz.selmetor.mtrade.TabScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kz.selmetor.mtrade.dialogs.IpAddrDialog;
import kz.selmetor.mtrade.dialogs.KeyInstallDialog;
import kz.selmetor.mtrade.dialogs.RegistrationDialog;
import kz.selmetor.mtrade.dialogs.WelcomeDialog;
import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;
import stubs.trade.TradeServer;

/** The login screen and its dialogs as the app starts them, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {
    /**
     * Set only by open(); it stays null in a test that never opens the screen, and stop() checks
     * for that.
     */
    private ActivityController<LoginView> controller;
    private LoginView view;

    @Before
    public void start() throws Exception {
        TradeServer.start();
        CoreHelper.share().initSettings(RuntimeEnvironment.getApplication());
        CoreHelper.setString("127.0.0.1", "storage_ip");
        CoreHelper.setString(Constants.WAR_PORT.toString(), "storage_port");
    }

    private LoginView open() {
        // Assigns both fields in one step, so controller and view always refer to the same
        // activity.
        view = (controller = Robolectric.buildActivity(LoginView.class).setup()).get();
        return view;
    }

    @After
    public void stop() {
        CoreHelper.share().disconnect();
        if (controller != null) {
            // Ends the full lifecycle so that each test begins with no screen left over from the
            // previous one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void loginRefusesEmptyFieldsAndOffline() {
        open();
        // Both fields are empty here, and the login message is the one expected, so the login is
        // checked before the password.
        view.findViewById(R.id.enter).performClick();
        assertEquals("Введите логин", message());
        text(view, R.id.login, "someone");
        view.findViewById(R.id.enter).performClick();
        assertEquals("Введите пароль", message());

        // Clearing the active network info makes the device look offline; both fields are filled,
        // so connectivity is the only reason left to refuse.
        ConnectivityManager cm = (ConnectivityManager) view.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        text(view, R.id.password, "secret1");
        view.findViewById(R.id.enter).performClick();
        assertEquals("Нет соединения с сервером", message());
    }

    @Test
    public void registrationThenLoginToTheTabScreen() {
        open();
        // nanoTime modulo 100000000 adds up to eight digits, making a clash with a login
        // registered earlier unlikely, so the first registration can succeed.
        String login = "reg" + System.nanoTime() % 100000000;
        // The same login is registered twice: the first time must succeed, and the second must be
        // refused as a duplicate.
        for (String expected : new String[]{"Регистрация прошла успешно", "Пользователь с таким логином уже зарегистрирован"}) {
            view.findViewById(R.id.textView20).performClick();
            Dialog reg = ShadowDialog.getLatestDialog();
            assertTrue(reg instanceof RegistrationDialog);
            text(reg.findViewById(R.id.login), login);
            text(reg.findViewById(R.id.password), "secret1");
            reg.findViewById(R.id.enter).performClick();
            // The reply comes from the server asynchronously, so the test polls until the latest
            // alert carries the expected text.
            waitFor(() -> expected.equals(message()));
        }
        // the first registration filled the screen's fields
        assertEquals(login, ((TextView) view.findViewById(R.id.login)).getText().toString());

        // A wrong password must produce the error alert and must not start any activity.
        text(view, R.id.password, "wrong12");
        view.findViewById(R.id.enter).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(message()));
        assertNull(shadowOf(view).getNextStartedActivity());

        text(view, R.id.password, "secret1");
        view.findViewById(R.id.enter).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still finds
        // it.
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertEquals(TabBarActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // After a successful login the login is stored in the settings under storage_uts_login.
        assertEquals(login, CoreHelper.getString("storage_uts_login"));
    }

    @Test
    public void loginAgainAfterLeavingTheTabScreen() throws Exception {
        String login = "again" + System.nanoTime() % 100000000;
        // Registers directly over the registration socket, so this test covers only the login
        // path.
        TabScreensTest.register(login);
        open();
        text(view, R.id.login, login);
        // Two rounds check that a second login works after the tab screen has been left.
        for (int i = 0; i < 2; i++) {
            text(view, R.id.password, "secret1");
            view.findViewById(R.id.enter).performClick();
            waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
            // The login screen is paused and stopped, as it would be when the tab activity covers
            // it.
            controller.pause().stop();
            // sessionDepth is a static field and keeps its value between activities, so it is
            // reset before each tab activity is built.
            TabBarActivity.sessionDepth = 0;
            ActivityController<TabBarActivity> tabs = Robolectric.buildActivity(TabBarActivity.class,
                    shadowOf(view).getNextStartedActivity()).setup();
            // The back button sits in the current child of the first tab's activity group;
            // pressing it must finish the whole tab activity.
            Activity group = tabs.get().getLocalActivityManager().getCurrentActivity();
            ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_back).performClick();
            assertTrue(tabs.get().isFinishing());
            tabs.pause().stop().destroy();
            // Brings the login screen back for the next round, where the password is typed again
            // before the click.
            controller.restart().resume();
        }
    }

    @Test
    public void addressDialogShowsAndSaves() {
        // The port is stored before open(), so the dialog must show 7900 while the address comes
        // from the setup in start().
        CoreHelper.setString("7900", "storage_port");
        open();
        view.findViewById(R.id.settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof IpAddrDialog);
        assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.ip_addr)).getText().toString());
        assertEquals("7900", ((TextView) dialog.findViewById(R.id.port)).getText().toString());
        text(dialog.findViewById(R.id.ip_addr), "127.0.0.2");
        text(dialog.findViewById(R.id.port), "7811");
        // Enter must close the dialog and store both edited values in the settings.
        dialog.findViewById(R.id.enter).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.2", CoreHelper.getString("storage_ip"));
        assertEquals("7811", CoreHelper.getString("storage_port"));
    }

    @Test
    public void welcomeOnFirstStartOnly() {
        open();
        // On the first open, the latest dialog must be the welcome dialog, and it must be showing.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeDialog && welcome.isShowing());
        welcome.findViewById(R.id.cancel).performClick();
        assertFalse(welcome.isShowing());
        // After the cancel, the activity is destroyed and opened again; since no new dialog
        // appears, the latest one is still the same object.
        controller.pause().stop().destroy();
        open();
        assertSame(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void promoImagesShownAndLinksOpened() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 image; its width of 3 is what proves below that the shown bitmap came from this
        // server.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back for the URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Two promo entries: the first links to an https address, the second to a market: address.
        byte[] list = ("[{\"image\":\"" + base + "/a.png\",\"link\":\"https://127.0.0.1/promo\"},"
                + "{\"image\":\"" + base + "/b.png\",\"link\":\"market://details\"}]").getBytes("UTF-8");
        http.createContext("/", exchange -> {
            // Any path ending in .json gets the list; every other path gets the PNG.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".json") ? list : png.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            open();
            // Runs the screen's own download task on the served list; get blocks for up to 30
            // seconds, and idle() then runs the UI updates it posted.
            view.new DownloadFileFromURL().execute(base + "/links.json").get(30, TimeUnit.SECONDS);
            idle();
        } finally {
            // Stopped in a finally block, so the server is released even when the download fails.
            http.stop(0);
        }
        for (int id : new int[]{R.id.image_0, R.id.image_1}) {
            assertEquals(3, ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap().getWidth());
        }
        // The https link opens an ACTION_VIEW intent with that address; clicking the market: link
        // starts nothing here.
        view.findViewById(R.id.image_0).performClick();
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://127.0.0.1/promo", intent.getDataString());
        view.findViewById(R.id.image_1).performClick();
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void keyFileInstalledWithItsPasswordOrRemoved() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File key = new File(downloads, "user.p12");
        // keytool from the running JDK creates a PKCS12 file holding an EC key with password
        // key-pass in the public Downloads folder; the test waits up to 60 seconds and requires
        // exit code 0.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "k", "-dname", "CN=User", "-storetype", "PKCS12", "-keystore", key.getPath(),
                "-storepass", "key-pass", "-keypass", "key-pass").inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);

        open();
        // The dialog is offered on opening because a key file is waiting in Downloads.
        Dialog dialog = keyDialog();
        assertEquals("Ключ: user.p12", ((TextView) dialog.findViewById(R.id.key_name)).getText().toString());
        // With the wrong password, an error is shown and both the file and the dialog stay.
        text(dialog.findViewById(R.id.password), "bad-pass");
        dialog.findViewById(R.id.enter).performClick();
        assertEquals("Неверный пароль ключа", message());
        assertTrue(key.exists() && dialog.isShowing());
        // With the right password, the file is moved out of Downloads into the app's files folder
        // and the dialog closes.
        text(dialog.findViewById(R.id.password), "key-pass");
        dialog.findViewById(R.id.enter).performClick();
        assertEquals("Ключ успешно установлен", message());
        assertFalse(key.exists() || dialog.isShowing());
        assertTrue(new File(view.getFilesDir(), "user.p12").isFile());

        // another key offered at the next start, cancelled: the file is removed
        controller.pause().stop().destroy();
        File other = new File(downloads, "other.p12");
        // The content is not a keystore; the cancel path must remove the file without opening it.
        Files.write(other.toPath(), "container".getBytes());
        open();
        keyDialog().cancel();
        // Runs the tasks posted by the cancel before the file is checked.
        idle();
        assertFalse(other.exists());
    }

    private Dialog keyDialog() {
        // Polls until the latest dialog is a KeyInstallDialog, within waitFor's limit.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof KeyInstallDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null when no alert has been shown; otherwise returns the message of the latest one.
     */
    private static String message() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void text(LoginView view, int id, String text) {
        text(view.findViewById(id), text);
    }

    /**
     * The cast fails if the id belongs to a view that is not an EditText.
     */
    private static void text(android.view.View field, String text) {
        ((EditText) field).setText(text);
    }
}
