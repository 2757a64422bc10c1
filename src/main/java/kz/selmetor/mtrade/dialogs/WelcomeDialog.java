/*
 * Shows a welcome dialog with two buttons: one only closes it, the other closes it and asks the
 * owning LoginView to open a web page.
 */
package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import kz.selmetor.mtrade.LoginView;
import kz.selmetor.trade.simulator.R;

/**
 * Приветственное диалоговое окно
 *
 */
public class WelcomeDialog extends Dialog
        implements View.OnClickListener{

    private LoginView activity;

    public WelcomeDialog(LoginView activity){
        super(activity);
        this.activity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_dialog);
        findViewById(R.id.uts).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Tapping outside the dialog or pressing back closes it, just as the cancel button does.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.uts:
                // The dialog is dismissed before the page is opened, so it is already gone when
                // the LoginView takes over.
                this.dismiss();
                activity.openUrl("http://www.trading-site.example");
                break;
        }
    }
}
