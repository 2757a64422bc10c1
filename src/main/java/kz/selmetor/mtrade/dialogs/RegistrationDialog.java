package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import kz.selmetor.mtrade.LoginView;
import kz.selmetor.mtrade.protocol.Message;
import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Registers a new account with the server. The dialog reads a login and password, validates them
 * on the UI thread, and then opens a socket on a background thread. It sends one registration
 * message and reads one reply, then maps the reply's status to an error message or to complete().
 * Each UI change is posted back through runOnUiThread. On success the login view's fields are
 * filled with the new credentials and the dialog closes.
 */
public class RegistrationDialog extends Dialog implements View.OnClickListener {
    private LoginView activity;
    private String password;
    private String login;
    /**
     * The progress dialog is created in connect() and dismissed by each result branch and by the
     * error handler.
     */
    ProgressDialog dialog;

    public RegistrationDialog(LoginView context) {
        super(context);
        this.activity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registration_dialog);
        findViewById(R.id.enter).setOnClickListener(this);
        EditText passField = (EditText)findViewById(R.id.password);
        passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                        ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    // Unlike the enter button path, the keyboard is hidden inside connect()
                    // itself, so both paths hide it.
                    connect();
                }
                return false;
            }
        });
    }

    private void showMsg(int title, int msg) {
        CoreHelper.showMessage(activity, getContext().getString(title), getContext().getString(msg));
    }

    private void showMsg(int title, String msg) {
        CoreHelper.showMessage(activity, getContext().getString(title), msg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enter:
                connect();
                break;
            default:
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * complete() must run on the UI thread, because it touches views in both this dialog and the
     * activity. It copies the login and password into the activity's fields so that the user can
     * sign in straight away.
     */
    private void complete() {
        dialog.dismiss();
        showMsg(R.string.attention, R.string.msg_reg_complete);
        ((EditText)activity.findViewById(R.id.login)).setText(login);
        ((EditText)activity.findViewById(R.id.password)).setText(password);
        dismiss();
    }

    private void connect() {
        hideKeyboard();
        login = ((TextView)findViewById(R.id.login)).getText().toString();
        password = ((TextView)findViewById(R.id.password)).getText().toString();
        // The login is checked before the password, so when both are empty only the login error is
        // shown.
        if(login.length() == 0)
            showMsg(R.string.error, R.string.err_login_empty);
        else if(password.length() == 0)
            showMsg(R.string.error, R.string.err_passw_empty);
        else{
            dialog = ProgressDialog.show(activity, null, "Подключение...");
            // Network work stays off the main thread, because Android throws
            // NetworkOnMainThreadException for socket I/O there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket sock = new Socket();
                    try {
                        // The host comes from the stored "storage_ip" setting and the port from
                        // Constants.REG_PORT. Constants.TIME_OUT limits only the connect step, and
                        // a name that cannot be resolved throws into the catch below.
                        sock.connect(new InetSocketAddress(InetAddress.getByName(CoreHelper.getString("storage_ip")), Constants.REG_PORT), Constants.TIME_OUT);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage("Регистрация...");
                            }
                        });

                        // Exactly one request is written and one reply is read on this socket,
                        // both with the delimited form of Message.
                        Message.getRegistration(login, password).writeDelimitedTo(sock.getOutputStream());
                        Message packet = Message.parseDelimitedFrom(sock.getInputStream());
                        // The status values map as follows: -1 shows msg_reg_error_3, -2 shows
                        // msg_reg_error_1, -3 shows msg_reg_error_5, and 1 runs complete().
                        int status = packet.getInteger("status");
                        switch (status) {
                            case -1:
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        showMsg(R.string.error, R.string.msg_reg_error_3);
                                    }
                                });
                                break;
                            case -2:
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        showMsg(R.string.error, R.string.msg_reg_error_1);
                                    }
                                });
                                break;
                            case -3:
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        showMsg(R.string.error, R.string.msg_reg_error_5);
                                    }
                                });
                                break;
                            case 1:
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        complete();
                                    }
                                });
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), e.getMessage(), e);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showMsg(R.string.error, R.string.err_connecting_2);
                            }
                        });
                    } finally {
                        // The socket is closed on every path, and any error from close() is
                        // ignored.
                        try {
                            sock.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }).start();
        }
    }
}
