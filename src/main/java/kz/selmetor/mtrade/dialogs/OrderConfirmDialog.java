package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kz.selmetor.mtrade.NewOrderView;
import kz.selmetor.mtrade.OrderView;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * A confirmation dialog that shows the given text. Its confirm button is labelled and coloured
 * according to the caller's type, and pressing it dismisses the dialog and calls the caller's
 * sendRequest(). Cancel only dismisses.
 */
public class OrderConfirmDialog extends Dialog implements View.OnClickListener {
	private SendRequestInterface activity;

	public OrderConfirmDialog(SendRequestInterface context, String text, boolean direction) {
		super(CoreHelper.msgActivity);
		this.activity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_confirm_dialog);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		TextView txt = (TextView) findViewById(R.id.text);
		txt.setText(text);
		TextView btnConfirm = (TextView) findViewById(R.id.confirm);
		// For NewOrderView, a false direction gives a red sell button and a true direction gives a
		// green buy button. For OrderView the button reads reject in red. For any other caller the
		// button is hidden, but it still takes up its space.
		if (context instanceof NewOrderView) {
			if (!direction) {
				btnConfirm.setText(CoreHelper.msgActivity.getString(R.string.sell));
				btnConfirm.setBackgroundColor(0xfff00000);
			} else {
				btnConfirm.setText(CoreHelper.msgActivity.getString(R.string.buy));
				btnConfirm.setBackgroundColor(0xff15be00);
			}
		} else if (context instanceof OrderView) {
			btnConfirm.setText(CoreHelper.msgActivity.getString(R.string.reject));
			btnConfirm.setBackgroundColor(0xfff00000);
		} else {
			btnConfirm.setVisibility(View.INVISIBLE);
		}
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm:
			// The dialog is dismissed before sendRequest runs, so anything the request shows
			// appears without this dialog on top.
			dismiss();
			activity.sendRequest();
			break;
		case R.id.cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Callers implement this interface to receive the confirm action.
	 */
	public interface SendRequestInterface {
		public void sendRequest();
	}
}
