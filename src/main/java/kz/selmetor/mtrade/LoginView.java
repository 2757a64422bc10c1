/*
 * Runs the login screen. It reads the login and password, checks connectivity and empty fields,
 * then asks CoreHelper to connect and waits for a local ntf_login_status broadcast. The flag in
 * that broadcast either opens TabBarActivity or shows one error message. Meanwhile a timer polls
 * every five seconds for a new key file to offer for installation. A background task downloads a
 * JSON list of entries, saves it to settingsFile and stores one picture per entry. updateImages
 * reads the saved list back into settingsArray, which also backs the link taps on the four image
 * buttons.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kz.selmetor.mtrade.dialogs.IpAddrDialog;
import kz.selmetor.mtrade.dialogs.KeyInstallDialog;
import kz.selmetor.mtrade.dialogs.RegistrationDialog;
import kz.selmetor.mtrade.dialogs.WelcomeDialog;
import kz.selmetor.mtrade.protocol.ProtocolFlag;
import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.SignHelper;
import kz.selmetor.trade.simulator.R;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class LoginView extends Activity {
    static {
        // Runs once when the class loads. Any Throwable, including a failure to load the library,
        // is logged so the activity class still loads.
        try {
            TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
        } catch (Throwable tr) {
            Log.e(LoginView.class.getSimpleName(), tr.getMessage(), tr);
        }
    }

    /**
     * Filled by updateImages from the saved JSON and stays null until a list is read; the image
     * taps check for null.
     */
    private ArrayList<HashMap<String, String>> settingsArray = null;
    private String settingsFile;
    private Timer timer;

    private ProgressDialog dialog;
    private String login;
    private String password;
    /**
     * Set once a status is handled so later broadcasts of the same attempt are ignored; initLogin
     * clears it.
     */
    private boolean isErrorOnScreen = false;
    private boolean isRealTrade = false;
    /**
     * Reference to this activity, used inside the Runnable of showNewKeyInstall to build the
     * dialog.
     */
    private LoginView loginView;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isErrorOnScreen) {
                // A missing extra reads as 0 before it is converted by ProtocolFlag.getFromInt.
                ProtocolFlag param = ProtocolFlag.getFromInt(intent.getIntExtra("extra_info_value", 0));
                switch (param) {
                    // Returns before the flag is set, so a later status of the same attempt is
                    // still handled and the progress dialog stays open.
                    case NO_ERRORS:
                        return;
                    case INITIAL_LOADING_COMPLETE:
                        // Success also falls through to set isErrorOnScreen and dismiss the
                        // dialog, so later statuses of this attempt are ignored.
                        showTabBar();
                        break;
                    case SEQUENCES_OF_MSG:
                    case SYSTEM_ERROR:
                    case USER_WAS_DISCONNECTED:
                        showMsg(R.string.error, R.string.err_connecting);
                        break;
                    // A wrong password and an unknown user show the same message.
                    case PASSWORD_ERROR:
                        showMsg(R.string.error, R.string.err_wrong_pass);
                        break;
                    case USER_WAS_NOT_FOUND:
                        showMsg(R.string.error, R.string.err_wrong_pass);
                        break;
                    case USER_ALREADY_CONNECTED:
                        showMsg(R.string.error, R.string.err_user_online);
                        break;
                    case WRONG_PROTOCOL_VERSION:
                        showMsg(R.string.error, R.string.err_old_app_version);
                        break;
                    case USER_SIGN_ERROR:
                        // This message and the rights error are formatted with the login captured
                        // by initLogin.
                        showMsg(R.string.error, getBaseContext().getString(R.string.sign_error, login));
                        break;
                    case USER_CERTIFICATE_WAS_NOT_FOUND:
                        showMsg(R.string.error, R.string.crt_was_not_found);
                        break;
                    case USER_RIGHTS_ERROR:
                        showMsg(R.string.error, getBaseContext().getString(R.string.rights_error, login));
                        break;
                    default:
                        showMsg(R.string.error, R.string.err_unknown);
                }
                isErrorOnScreen = true;
                // The dialog is null if no attempt has shown the progress dialog yet.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);

        setLocale();

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpAddrDialog msg = new IpAddrDialog(LoginView.this);
                msg.show();
            }
        });
        findViewById(R.id.textView20).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewRegDialog();
            }
        });

        // Settings are initialized before the CoreHelper getters and setters used below.
        CoreHelper.share().initSettings(getApplicationContext());

        loginView = this;

        // Any failure to read the package info is swallowed and leaves the version label as the
        // layout set it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.version);
            version.setText("Version: " + pInfo.versionName + " - " + pInfo.versionCode);
        } catch (Exception e) {
        }

        // Path of the link list that the download task writes and updateImages reads.
        settingsFile = getFilesDir() + "settings.json";

        // Restores the last login type, which switchLoginType writes back.
        isRealTrade = CoreHelper.getBool("storage_last_login");
        switchLoginType();

        SignHelper.installLicense(this);

        // Looks for a new key file until one is found, then offers it for installation.
        timer = new Timer();
        // Delay 0 and period 5000 ms mean the first check runs at once, then every five seconds on
        // the Timer's background thread. Cancelling inside the task stops further runs, and
        // showNewKeyInstall posts the dialog to the UI thread. onDestroy also cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                File newKeyFile = SignHelper.findNewKey();
                if (newKeyFile != null) {
                    timer.cancel();
                    showNewKeyInstall(newKeyFile);
                }
            }
        }, 0, 5000);

        EditText eText = (EditText) findViewById(R.id.password);
        eText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done, Next or an Enter key press all start the login. Returning false
                // lets the editor go on with its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    initLogin();
                }
                return false;
            }
        });

        // The flag is saved before the dialog is shown, so the welcome dialog appears only while
        // the flag is still unset.
        if (!CoreHelper.getBool("storage_welcome")) {
            CoreHelper.setBool(true, "storage_welcome");
            new WelcomeDialog(this).show();
        }

        //init image table
        updateImages();

        String ip = CoreHelper.getString("storage_ip");
        // A null or empty stored address is replaced by a default address, and the port by
        // Constants.WAR_PORT.
        if (ip == null || ip.length() == 0) {
            CoreHelper.setString("203.0.113.10", "storage_ip");
            CoreHelper.setString(Constants.WAR_PORT.toString(), "storage_port");
        }

        // The download runs off the UI thread; its onPostExecute calls updateImages again to show
        // the new pictures.
        new DownloadFileFromURL().execute("https://dl.dropboxusercontent.com/u/00000000/files/links.json");
    }

    private void setLocale() {
        // Sets the Russian locale as the process default and applies it to this context's
        // resources, whatever the device setting.
        Locale locale = new Locale("ru");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    private void showNewKeyInstall(final File newKeyFile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KeyInstallDialog msg = new KeyInstallDialog(loginView, newKeyFile);
                msg.show();
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }


    public void switchLoginType() {
        if (isRealTrade) {
        }

        // Restores the last saved login into the field, if there is one, and always clears the
        // password.
        String str = CoreHelper.getString("storage_uts_login");
        if (str != null) {
            TextView login = (TextView) findViewById(R.id.login);
            login.setText(str);
        }

        TextView passw = (TextView) findViewById(R.id.password);
        passw.setText("");

        CoreHelper.setBool(isRealTrade, "storage_last_login");
    }

    private void showTabBar() {
        // Unregistered before the tab bar opens so later login-status broadcasts no longer reach
        // this screen.
        unregisterReceiver();

        Intent intent = new Intent(this, TabBarActivity.class);
        startActivity(intent);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops the key-polling timer, which otherwise keeps running after the screen is gone.
        timer.cancel();
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Background task that fetches the link list, saves it and downloads one picture per entry;
     * onPostExecute runs on the UI thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting download");
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                System.out.println("Downloading");
                URL url = new URL(f_url[0]);

                // A null result skips both saving and the image downloads, leaving any previously
                // saved list in place.
                Object object = CoreHelper.share().getJson(url);
                if (object != null) {

                    CoreHelper.share().saveJson(object, new File(settingsFile));

                    // Only a JSON array is treated as entries. Entry i's picture is saved as
                    // image_i.png, which matches the view id name that updateImages looks up.
                    if (object instanceof ArrayList) {
                        ArrayList<HashMap<String, String>> items = (ArrayList) object;

                        for (int i = 0; i < items.size(); i++) {
                            downloadImage(items.get(i).get("image"), "image_" + i);
                        }
                    }

                }

            } catch (Exception e) {
                // Any failure is only logged; the task still returns null, and onPostExecute
                // reloads whatever list is saved.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        private void downloadImage(String imgURL, String name) {
            try {
                System.out.println("Downloading");
                URL url = new URL(imgURL);

                URLConnection connection = url.openConnection();
                connection.connect();

                // Copies the stream through an 8192-byte buffer in 1024-byte chunks into the files
                // directory, overwriting an older picture with the same name.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(getFilesDir() + "/" + name + ".png");

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // A failed picture is logged and skipped, and the loop in doInBackground goes on
                // with the next entry.
                Log.e("Error: ", e.getMessage());
            }
        }

        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");
            updateImages();
        }
    }

    /**
     * Checks in order: connectivity, then an empty login, then an empty password. Each failure
     * shows a message and stops before any connect call.
     */
    private void initLogin() {
        hideKeyboard();
        // Reset at the start of each attempt so the receiver handles the first status that this
        // attempt brings.
        isErrorOnScreen = false;
        if (!isOnline()) {
            showMsg(R.string.error, R.string.err_connecting);
        } else {
            login = ((TextView) findViewById(R.id.login)).getText().toString();
            password = ((TextView) findViewById(R.id.password)).getText().toString();
            if (login.length() == 0) {
                showMsg(R.string.error, R.string.err_login_empty);
            } else if (password.length() == 0) {
                showMsg(R.string.error, R.string.err_passw_empty);
            } else {
                // The login is saved before connecting, so switchLoginType restores it next time
                // even if this attempt fails.
                CoreHelper.setString(login, "storage_uts_login");
                // Registered for each login, once, so the showing screen gets its answer.
                unregisterReceiver();
                LocalBroadcastManager.getInstance(this).
                        registerReceiver(mMessageReceiver, new IntentFilter("ntf_login_status"));
                // Connects with the stored login type; the progress dialog opened here is
                // dismissed by the receiver once a status other than NO_ERRORS is handled.
                CoreHelper.share().connect(isRealTrade, login, password);
                dialog = ProgressDialog.show(this, null, "Загрузка....");
            }
        }
    }

    public void viewRegDialog() {
        if (!isOnline()) {
            showMsg(R.string.error, R.string.err_connecting);
        } else {
            RegistrationDialog msg = new RegistrationDialog(this);
            msg.show();
        }
    }

    public void btnAction(View sender) {
        switch (sender.getId()) {
            case R.id.enter: {
                initLogin();
            }
            break;

            // Each image opens the link of the entry with the same index, and only if
            // settingsArray has that many entries.
            case R.id.image_0:
                if (settingsArray != null && settingsArray.size() > 0) {
                    openUrl(settingsArray.get(0).get("link"));
                }
                break;

            case R.id.image_1:
                if (settingsArray != null && settingsArray.size() > 1) {
                    openUrl(settingsArray.get(1).get("link"));
                }
                break;

            case R.id.image_2:
                if (settingsArray != null && settingsArray.size() > 2) {
                    openUrl(settingsArray.get(2).get("link"));
                }
                break;

            case R.id.image_3:
                if (settingsArray != null && settingsArray.size() > 3) {
                    openUrl(settingsArray.get(3).get("link"));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only http and https links are opened, as a browsable view intent; any other scheme, or none,
     * is ignored.
     */
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(browserIntent);
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showMsg(int title, int content) {
        CoreHelper.showMessage(this, this.getString(title), this.getString(content));
    }

    private void showMsg(int title, String content) {
        CoreHelper.showMessage(this, this.getString(title), content);
    }


    /**
     * Reads the saved list back and, for each entry i, sets the picture image_i.png into the view
     * whose id is named image_i. Entries without such a view, or without a decodable file, are
     * skipped by the null check.
     */
    private void updateImages() {
        Object object = CoreHelper.share().getJson(new File(settingsFile));
        if (object != null && object instanceof ArrayList) {
            settingsArray = (ArrayList<HashMap<String, String>>) object;
            for (int i = 0; i < settingsArray.size(); i++) {

                String name = "image_" + i;
                // For example, entry 2 looks up the id named image_2 and the file image_2.png.
                int resID = getResources().getIdentifier(name, "id", getPackageName());

                ImageView image = (ImageView) findViewById(resID);
                Bitmap myBitmap = BitmapFactory.decodeFile(getFilesDir() + "/" + name + ".png");

                if (myBitmap != null && image != null) {
                    image.setImageBitmap(myBitmap);
                }
            }
        }
    }

}
