package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kz.selmetor.mtrade.LoginView;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Lets the user view and edit the stored server address and port. The constructor fills both
 * fields from the "storage_ip" and "storage_port" settings, and the enter button writes the edited
 * text back under the same keys.
 */
public class IpAddrDialog extends Dialog implements View.OnClickListener {
    private LoginView activity;

    public IpAddrDialog(LoginView loginView) {
        super(loginView);
        activity = loginView;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ip_change_view);
        findViewById(R.id.enter).setOnClickListener(this);
        String addr = CoreHelper.getString("storage_ip");
        String port = CoreHelper.getString("storage_port");
        ((TextView)findViewById(R.id.ip_addr)).setText(addr);
        ((TextView)findViewById(R.id.port)).setText(port);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enter:
                dismiss();
                // The fields can still be read after dismiss(), because dismissing hides the
                // window without destroying its views.
                String ipAdress = ((TextView)findViewById(R.id.ip_addr)).getText().toString();
                String port = ((TextView)findViewById(R.id.port)).getText().toString();

                // CoreHelper.setString takes the value first and the key second. The text is
                // stored exactly as typed, with no check.
                CoreHelper.setString(ipAdress, "storage_ip");
                CoreHelper.setString(port, "storage_port");
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
