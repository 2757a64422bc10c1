package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import kz.selmetor.mtrade.LoginView;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.SignHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Asks for the password of a new key file and installs the key through SignHelper. The enter
 * button and the editor actions on the password field both hide the keyboard and then call
 * activate(). After each attempt with a non-empty password, activate() tells the login view to
 * switch login type. Cancelling the dialog deletes the key file.
 */
public class KeyInstallDialog extends Dialog implements View.OnClickListener {
	private LoginView activity;
	private File newKeyFile;
	private String password;
	ProgressDialog dialog;

	public KeyInstallDialog(LoginView context, File keyLocation) {
		super(context);
		this.activity = context;
		newKeyFile = keyLocation;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.key_install_dialog);
		findViewById(R.id.enter).setOnClickListener(this);
		TextView keyName = (TextView) findViewById(R.id.key_name);
		keyName.setText("Ключ: " + keyLocation.getName());
		EditText passField = (EditText) findViewById(R.id.password);
		passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, Done and Next actions, and an Enter key-down, all trigger activate().
				// Returning false lets the field's default handling run as well.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					hideKeyboard();
					activate();
				}
				return false;
			}
		});
		// Cancel runs on Back or an outside touch, not on dismiss(). The dismiss() in complete()
		// therefore keeps the file after a successful install.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				SignHelper.removeFile(newKeyFile);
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
			hideKeyboard();
			activate();
			break;
		default:
			break;
		}
	}

	private void activate() {
		password = ((TextView) findViewById(R.id.password)).getText().toString();
		// An empty password shows an error and returns without an install attempt or a login-type
		// switch.
		if (password.length() == 0) {
			showMsg(R.string.error, R.string.err_passw_empty);
		} else {
			try {
				// A positive result means success. -1 and -2 show the install error and -3 shows
				// the wrong-password error. Zero and other negative values show no message.
				int res = SignHelper.installNewKey(newKeyFile, password);
				if (res > 0) {
					complete();
				} else if (res == -1 || res == -2) {
					showMsg(R.string.error, R.string.key_install_error);
				} else if (res == -3) {
					showMsg(R.string.error, R.string.key_password_error);
				}
			} catch (Throwable e) {
				Log.e("activate", e.getMessage(), e);
				showMsg(R.string.error, R.string.key_install_error);
			}
			// This runs after success, failure or an exception alike. After a failure the dialog
			// stays open for another try.
			activity.switchLoginType();
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void complete() {
		showMsg(R.string.attention, R.string.key_installed);
		dismiss();
	}
}
