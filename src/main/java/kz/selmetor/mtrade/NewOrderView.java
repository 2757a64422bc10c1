/*
 * Collects the parameters of a new order for the instrument held in
 * CoreHelper.share().currInstrument. The opening intent supplies a starting price and buy/sell
 * flag. The price and quantity fields are re-rounded, and the volume recomputed, whenever an edit
 * finishes or a step button is pressed. The order button checks the values and shows an
 * OrderConfirmDialog. sendRequest, this class's SendRequestInterface implementation, then builds a
 * NewOrder from the current fields and hands it to CoreHelper. A local broadcast refreshes the
 * instrument panel while the activity is alive.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.dialogs.OrderConfirmDialog;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.NewOrder;
import kz.selmetor.trade.simulator.R;

public class NewOrderView extends Activity implements DatePickerDialog.OnDateSetListener,
        OrderConfirmDialog.SendRequestInterface {

    /**
     * Column-set selector for the first quote column, loaded from stored settings in onCreate and
     * passed to the CDInstrObject column getters.
     */
    private int currColOne;
    /**
     * Column-set selector shared by the second and third quote columns.
     */
    private int currColTwo;
    /**
     * true means buy and false means sell; it drives the label colour and text, the confirmation
     * wording and the side code sent in sendRequest.
     */
    boolean direction;

    /**
     * Any "ntf_update_instr_view" broadcast repaints the instrument header and quote columns with
     * the latest data of the current instrument.
     */
    private BroadcastReceiver mMessageInstrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateInstrView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_order_view);

        // A missing price extra gives 0, which later puts a literal "0" in the price field instead
        // of a rounded value.
        double defaultPrice = getIntent().getDoubleExtra("extra_quote_price", 0);
        getIntent().getLongExtra("extra_quote_qty", 0);
        // A missing direction extra defaults to sell.
        direction = getIntent().getBooleanExtra("extra_quote_direction", false);

        TextView trAcc = (TextView) findViewById(R.id.trade_acc);
        trAcc.setText(CoreHelper.share().getTradeAccount());

        TextView date = (TextView) findViewById(R.id.date);
        date.setText(getString(R.string.date));

        TextView direct = (TextView) findViewById(R.id.direction);
        direct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                direction = !direction;
                switchDirection();
            }
        });

        EditText price = (EditText) findViewById(R.id.price);
        // Each of the three IME actions, or an Enter key-down, re-rounds the price and refreshes
        // the volume; returning false leaves the keyboard's default handling in place.
        price.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT
                        || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    updateVolume();
                return false;
            }
        });
        // The default price is rounded to the instrument's precision and stripped of spaces so
        // that it can be parsed back as a number later.
        if (defaultPrice != 0)
            price.setText(CoreHelper.roundDouble(CoreHelper.share().currInstrument, defaultPrice).replace(" ", ""));
        else
            price.setText("0");

        EditText qty = (EditText) findViewById(R.id.qty);
        qty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT
                        || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    updateVolume();
                return false;
            }
        });
        qty.setText("0");

        // The label's text also acts as the expiry value: while it still shows the placeholder
        // string, sendRequest sends no expiry.
        final TextView tv = (TextView) findViewById(R.id.date);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();
            }
        });

        // Selectors must be loaded before updateInstrView runs below, because it reads both of
        // them.
        currColOne = CoreHelper.getInteger("storage_instr_col_one");
        currColTwo = CoreHelper.getInteger("storage_instr_col_two");

        // Initial paint of the direction label, instrument panel and volume, after all fields have
        // their starting text.
        switchDirection();
        updateInstrView();
        updateVolume();

        // Registered last so that a broadcast cannot arrive before the views are set up; onDestroy
        // removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageInstrReceiver, new IntentFilter("ntf_update_instr_view"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops broadcasts from reaching a destroyed activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageInstrReceiver);

        super.onDestroy();
    }

    /**
     * Green "buy" when direction is true, red "sell" otherwise.
     */
    private void switchDirection() {
        TextView direct = (TextView) this.findViewById(R.id.direction);

        if (direction) {
            direct.setTextColor(0xFF00720D);
            direct.setText(getString(R.string.buy));
        } else {
            direct.setTextColor(0xFFC01111);
            direct.setText(getString(R.string.sell));
        }
    }

    /**
     * Normalises the price field and writes quantity times price into the volume field. Example:
     * price "10.5" and quantity "3" give volume 31.5, rounded for the instrument.
     */
    private void updateVolume() {
        TextView price = (TextView) this.findViewById(R.id.price);
        double iPrice = 0;
        if (price.getText().length() > 0) {
            // The price is rounded, written back and parsed again, so the volume uses exactly the
            // value the user now sees.
            iPrice = CoreHelper.parseDouble(price.getText().toString());
            if (iPrice != 0) {
                price.setText(CoreHelper.roundDouble(CoreHelper.share().currInstrument, iPrice).replace(" ", ""));
                iPrice = CoreHelper.parseDouble(price.getText().toString());
            }
        }

        TextView qty = (TextView) this.findViewById(R.id.qty);
        long iQty = 0;
        // An empty quantity counts as 0; any other text goes through Long.parseLong.
        if (qty.getText().toString().length() > 0)
            iQty = Long.parseLong(qty.getText().toString());
        TextView volume = (TextView) this.findViewById(R.id.volume);
        // If either factor is zero the field shows a plain "0" rather than a rounded zero.
        if (iPrice != 0 && iQty != 0)
            volume.setText(CoreHelper.roundDouble(CoreHelper.share().currInstrument, iQty * iPrice));
        else
            volume.setText("0");
    }

    /**
     * Fills the header and the three quote columns from the current instrument; column 0 uses
     * currColOne, while columns 1 and 2 both use currColTwo.
     */
    private void updateInstrView() {
        CDInstrObject obj = CoreHelper.share().currInstrument;

        TextView instrumName = (TextView) this.findViewById(R.id.instrum_name);
        instrumName.setText(obj.getSymbol());
        TextView status = (TextView) this.findViewById(R.id.trade_status);
        status.setText(obj.getTradeStatus());


        TextView col_0_name = (TextView) this.findViewById(R.id.col_0_name);
        col_0_name.setText(CDInstrObject.getCol0Name(currColOne));
        TextView col_1_name = (TextView) this.findViewById(R.id.col_1_name);
        col_1_name.setText(CDInstrObject.getCol1Name(currColTwo));
        TextView col_2_name = (TextView) this.findViewById(R.id.col_2_name);
        col_2_name.setText(CDInstrObject.getCol2Name(currColTwo));

        TextView col_0_0 = (TextView) this.findViewById(R.id.col_0_0);
        col_0_0.setText(obj.getCol00Value(currColOne));
        TextView col_0_1 = (TextView) this.findViewById(R.id.col_0_1);
        col_0_1.setText(obj.getCol01Value(currColOne));

        TextView col_1_0 = (TextView) this.findViewById(R.id.col_1_0);
        col_1_0.setText(obj.getCol10Value(currColTwo));
        TextView col_1_1 = (TextView) this.findViewById(R.id.col_1_1);
        col_1_1.setText(obj.getCol11Value(currColTwo));

        TextView col_2_0 = (TextView) this.findViewById(R.id.col_2_0);
        col_2_0.setText(obj.getCol20Value(currColTwo));
        TextView col_2_1 = (TextView) this.findViewById(R.id.col_2_1);
        col_2_1.setText(obj.getCol21Value(currColTwo));
    }

    /**
     * Shared click handler for the back, order and four step buttons. It first reads and
     * normalises price and quantity the same way updateVolume does, then acts on the button id.
     */
    public void btnAction(View sender) {
        EditText price = (EditText) this.findViewById(R.id.price);
        EditText qty = (EditText) this.findViewById(R.id.qty);
        double iPrice = 0;
        if (price.getText().length() > 0) {
            iPrice = CoreHelper.parseDouble(price.getText().toString());
            if (iPrice != 0) {
                price.setText(CoreHelper.roundDouble(CoreHelper.share().currInstrument, iPrice).replace(" ", ""));
                iPrice = CoreHelper.parseDouble(price.getText().toString());
            }
        }
        long iQty = 0;
        if (qty.getText().toString().length() > 0)
            iQty = Long.parseLong(qty.getText().toString());

        // A step of 0 falls back to 0.01, so the price buttons always move the value.
        double priceStep = CoreHelper.share().currInstrument.getPriceStep();
        if (priceStep == 0)
            priceStep = 0.01;

        switch (sender.getId()) {
            case R.id.back:
                finish();
                return;
            // The order needs a positive price and quantity. The confirmation text is built from
            // the already-rounded field values by filling the {b/s}, {stock}, {qty} and {price}
            // placeholders.
            case R.id.order:
                if (iPrice <= 0 || iQty <= 0)
                    CoreHelper.showMessage(getString(R.string.error), getString(R.string.err_fill_order));
                else {
                    String s = getString(R.string.msg_confirm_share);
                    // The placeholder gets the sell word when direction is false and the buy word
                    // when it is true.
                    s = s.replace("{b/s}", (!direction ? getString(R.string.n_sell) : getString(R.string.n_buy)));
                    s = s.replace("{stock}", CoreHelper.share().currInstrument.getSymbol());
                    s = s.replace("{qty}", ((EditText) this.findViewById(R.id.qty)).getText().toString());
                    s = s.replace("{price}", ((EditText) this.findViewById(R.id.price)).getText().toString());
                    OrderConfirmDialog msg = new OrderConfirmDialog(this, s, direction);
                    msg.show();
                }
                return;
            // Lowering is clamped at 0. Example: price 0.005 with step 0.01 gives -0.005, which
            // becomes 0 and is shown as "0".
            case R.id.price_down:
                iPrice -= priceStep;
                if (iPrice < 0)
                    iPrice = 0;
                break;
            case R.id.price_up:
                iPrice += priceStep;
                break;
            case R.id.qty_down:
                // Quantity moves by one unit and never drops below 0.
                iQty--;
                if (iQty < 0)
                    iQty = 0;
                break;
            case R.id.qty_up:
                iQty++;
                break;
            default:
                return;
        }
        // Reached only by the four step buttons; the new values are written back and updateVolume
        // re-rounds the price and recomputes the volume.
        price.setText(iPrice == 0 ? "0" : CoreHelper.roundDouble(CoreHelper.share().currInstrument, iPrice).replace(" ", ""));

        qty.setText(Long.valueOf(iQty).toString());
        updateVolume();
    }

    /**
     * Builds the order from the current field texts and hands it to CoreHelper, closing the screen
     * only when the trade account is non-empty.
     */
    @Override
    public void sendRequest() {
        NewOrder order = new NewOrder();
        order.instrId = CoreHelper.share().currInstrument.getId().toString();
        order.code = CoreHelper.share().getTradeAccount();
        // Sell maps to side "1" and buy to side "0".
        order.side = !direction ? "1" : "0";
        order.ordType = "1";

        TextView dateView = (TextView) this.findViewById(R.id.date);

        // The placeholder text means no expiry was chosen, so expired is sent as null; otherwise
        // the "dd.MM.yyyy" text from onDateSet is sent.
        if (dateView.getText().toString().equals(getString(R.string.date))) {
            order.expired = null;
        } else {
            order.expired = dateView.getText().toString();
        }

        TextView price = (TextView) this.findViewById(R.id.price);

        order.price = price.getText().toString();

        TextView qty = (TextView) this.findViewById(R.id.qty);

        order.qty = qty.getText().toString();

        // An empty trade account shows an error and keeps the activity open so the order is not
        // sent.
        if (order.code.length() == 0)
            CoreHelper.showMessage(this, getString(R.string.error), getString(R.string.err_account));
        else {
            CoreHelper.share().sendOrder(order);
            finish();
        }
    }

    /**
     * Opens a date picker preset to today; the chosen date comes back through onDateSet.
     */
    private void setDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this.getParent(), this, year, month, day);

        dpd.show();
    }

    /**
     * Accepts only future dates. Today or earlier resets the label to the placeholder; a later
     * date is shown with the zero-based Calendar month shifted by one, for example year 2030,
     * month 2, day 5 gives "05.03.2030".
     */
    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        TextView date = (TextView) findViewById(R.id.date);

        Calendar c = Calendar.getInstance();
        int currYear = c.get(Calendar.YEAR);
        int currMonth = c.get(Calendar.MONTH);
        int currDay = c.get(Calendar.DAY_OF_MONTH);

        // today or a past date means no expiry date
        if (currYear > year || currYear == year && (currMonth > month || currMonth == month && currDay >= day))
            date.setText(getString(R.string.date));
        else
            date.setText(String.format("%02d.%02d.%04d", day, month + 1, year));
    }
}
