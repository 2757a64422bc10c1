/*
 * Runs the app's own launcher activity under Robolectric, types the login and password from system
 * properties, presses enter, and waits for the activity it starts. It then builds that activity as
 * a TabActivity and prints every row of the first tab's list to the real standard output. All
 * waiting is polling: each round runs the pending main-looper tasks and sleeps 50 ms, for at most
 * 300 rounds. During the login wait, any alert dialog other than a ProgressDialog ends the run
 * with that dialog's message.
 */
package kz.selmetor.mtrade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintStream;

import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * The app's start in its host: the launcher activity logs in with -Dlogin / -Dpassword against the
 * server of the settings (-Dip, -Dport; default 127.0.0.1 and WAR_PORT) and the rows of the first
 * tab are printed, one line each. The app's own output goes to stderr.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        // The original stdout is kept so that only the printed rows reach it; everything else
        // written to System.out from here on goes to stderr.
        PrintStream out = System.out;
        System.setOut(System.err);
        Context app = RuntimeEnvironment.getApplication();
        // Settings are initialised before the address and port are written into them; any property
        // value is stored as given, without checks.
        CoreHelper.share().initSettings(app);
        CoreHelper.setString(System.getProperty("ip", "127.0.0.1"), "storage_ip");
        CoreHelper.setString(System.getProperty("port", Constants.WAR_PORT.toString()), "storage_port");

        // Looks up the launcher activity through the package manager instead of naming a class, so
        // the run follows whatever the manifest declares.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if no activity matches; if several match, the first one returned is used.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        Activity start = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        ((TextView) start.findViewById(R.id.login)).setText(System.getProperty("login", ""));
        ((TextView) start.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        // Ends on the first recorded activity start or after 300 rounds; peek leaves the intent in
        // place for getNextStartedActivity below.
        start.findViewById(R.id.enter).performClick();
        for (int i = 0; i < 300 && shadowOf(start).peekNextStartedActivity() == null; i++) {
            idle();
            // A ProgressDialog is an AlertDialog shown while the request runs, so it is excluded;
            // any other alert is taken as a refused login.
            if (ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)) {
                throw new AssertionError(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        }
        // If the loop ran out, this is null and the next statement throws NullPointerException.
        Intent next = shadowOf(start).getNextStartedActivity();
        // The started intent is passed on, so the tab activity receives the same extras the login
        // screen put into it.
        TabActivity tabs = (TabActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Two levels: the tab host's current activity must be an ActivityGroup, and the list lives
        // in that group's current child; the cast fails otherwise.
        Activity tab = ((ActivityGroup) tabs.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
        ListView list = (ListView) tab.findViewById(R.id.listView);
        // Rows arrive asynchronously, so the loop waits for the first one; the assertion then
        // fails the run if none came within 300 rounds.
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        assertTrue("no rows", list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh by the adapter with no view to reuse; its texts are
            // joined by tabs and the trailing tab is trimmed.
            out.println(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString().trim());
        }
        CoreHelper.share().disconnect();
    }

    /**
     * Depth-first walk in child order. Every TextView, including subclasses such as EditText and
     * Button, adds its text plus a tab; views that are neither a TextView nor a group add nothing.
     */
    private static StringBuilder texts(View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(((TextView) view).getText()).append('\t');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
        return line;
    }

    /**
     * Runs the queued main-looper tasks, then sleeps so that background threads can post more work
     * before the next round.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
