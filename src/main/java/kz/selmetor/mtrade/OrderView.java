/*
 * Lists the orders returned by CoreHelper.share().getOrders() in a ListView and lets the user
 * cancel the selected one. A row tap stores the row index and order, then enables the reject label
 * only for statuses that allow it. The reject label opens an OrderConfirmDialog. sendRequest, the
 * SendRequestInterface callback, asks CoreHelper to reject the order by its transaction serial. A
 * local "ntf_update_transit_view" broadcast clears the selection and optionally reloads the list.
 * The inner adapter reads objList and selectedRow directly, so those fields must be in step
 * whenever notifyDataSetChanged is called.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.db.CDTransitObject;
import kz.selmetor.mtrade.dialogs.OrderConfirmDialog;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

public class OrderView extends Activity implements OrderConfirmDialog.SendRequestInterface {

    /**
     * Source for every row; the adapter's count and contents come from this list, not from the
     * ArrayAdapter's own array.
     */
    private List<CDTransitObject> objList;

    /**
     * Order behind the last tapped row; btnAction and sendRequest both read it.
     */
    private CDTransitObject currOrder;

    private CellAdapter editAdapter;

    /**
     * Index of the highlighted row, or -1 when nothing is selected.
     */
    private int selectedRow = -1;

    /**
     * An extra value of 1 reloads the order list and calls initSubscription again; every broadcast
     * then clears the highlight, greys out reject and redraws the rows.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int value = intent.getIntExtra("extra_info_value", 0);
            if (value == 1) {
                objList = CoreHelper.share().getOrders();
                CoreHelper.share().initSubscription();
            }
            selectedRow = -1;
            updateRejectStatus(false);
            editAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_view);

        // The list must be loaded before the adapter is attached, because getCount reads
        // objList.size().
        objList = CoreHelper.share().getOrders();
        CoreHelper.share().initSubscription();

        ListView listview = (ListView) findViewById(R.id.listView);

        editAdapter = new CellAdapter(this, R.layout.order_cell);
        listview.setAdapter(editAdapter);

        // Selecting a row highlights it and enables reject only if isRejectPossibly allows it for
        // that order's status.
        listview.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedRow = position;
                currOrder = objList.get(position);
                updateRejectStatus(isRejectPossibly(currOrder));
                editAdapter.notifyDataSetChanged();

            }
        });
        // Blocking focus on row children lets taps reach the list's item-click listener.
        listview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ntf_update_transit_view"));

        // Reject starts disabled until a row is chosen.
        updateRejectStatus(false);
    }

    /**
     * Enabled state is blue and clickable; disabled state is grey and not clickable, so the reject
     * click handler cannot fire without a selection.
     */
    private void updateRejectStatus(boolean flg) {
        TextView tv = (TextView)this.findViewById(R.id.reject);
        if (flg){
            tv.setTextColor(0xFF0071FF);
            tv.setClickable(true);
        }else {
            tv.setTextColor(0xFF888888);
            tv.setClickable(false);
        }
    }

    /**
     * A timestamp of 0 is shown as "-"; any other value is treated as epoch milliseconds and
     * formatted as dd.MM.yyyy with Locale.ROOT.
     */
    private String getDate(Long date) {
        String res="";
        if (date == 0)
            res = "-";
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
            res = sdf.format(new Date(date));
        }
        return res;
    }

    private String getDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        return sdf.format(date);
    }

    /**
     * false is shown as green buy text and true as red sell text; callers pass true when the
     * order's direct value is positive.
     */
    private void updateDirectColor(TextView text, boolean direction) {
        if (!direction) {
            text.setTextColor(0xFF00FF14);
            text.setText(getString(R.string.a_buy_ipad));
        } else {
            text.setTextColor(0xFFFF6164);
            text.setText(getString(R.string.a_sell_ipad));
        }
    }

    /**
     * state is used directly as an index into TTransitStatus.values(), so it must be an ordinal
     * from 0 to 13.
     */
    private String getTextState(int state) {
        String res;
        switch (TTransitStatus.values()[state]) {
            case trsWait:
                res = getString(R.string.short_order_wait_for_broker);
                break;
            case trsActive:
                res = getString(R.string.short_order_active);
                break;
            case trsActBal:
                res = getString(R.string.short_order_active_balance);
                break;
            case trsDeal:
                res = getString(R.string.short_order_deal);
                break;
            case trsDealChg:
                res = getString(R.string.short_order_deal_chg);
                break;
            case trsReject:
                res = getString(R.string.short_order_rejected_by_system);
                break;
            case trsDelBrok:
                res = getString(R.string.short_order_deleted_by_broker);
                break;
            case trsDelInv:
                res = getString(R.string.short_order_deleted_balance_by_investor);
                break;
            case trsDelBalBrok:
                res = getString(R.string.short_order_deleted_balance_by_broker);
                break;
            case trsDelBalInv:
                res = getString(R.string.short_order_deleted_balance_by_investor);
                break;
            case trsDelOper:
                res = getString(R.string.short_order_deleted_balance_by_operator);
                break;
            case trsDelBalOper:
                res = getString(R.string.short_order_deleted_balance_by_operator);
                break;
            case trsActChg:
                res = getString(R.string.short_order_active_chg);
                break;
            case trsActBalChg:
                res = getString(R.string.short_order_active_balance_chg);
                break;
            default:
                res = getString(R.string.short_order_illegal_state);
                break;
        }
        return res;
    }

    /**
     * Reject is allowed for waiting, active, active-balance, changed-active and deal-by-changes
     * orders, and refused for plain deals, system rejects and every kind of deletion.
     */
    private boolean isRejectPossibly(CDTransitObject order){
        boolean res = true;
        switch (TTransitStatus.values()[order.getStatus().intValue()]) {
            case trsWait:
                res = true;
                break;
            case trsActive:
                res = true;
                break;
            case trsActBal:
                res = true;
                break;
            case trsDeal:
                res = false;
                break;
            case trsDealChg:
                res = true;
                break;
            case trsReject:
                res = false;
                break;
            case trsDelBrok:
                res = false;
                break;
            case trsDelInv:
                res = false;
                break;
            case trsDelBalBrok:
                res = false;
                break;
            case trsDelBalInv:
                res = false;
                break;
            case trsDelOper:
                res = false;
                break;
            case trsDelBalOper:
                res = false;
                break;
            case trsActChg:
                res = true;
                break;
            case trsActBalChg:
                res = true;
                break;
        }
        return res;
    }

    /**
     * Waiting orders get bright blue, active ones white, deals green, and rejected or deleted ones
     * light blue.
     */
    private int getStatusColor(int state) {
        int res;
        switch (TTransitStatus.values()[state]) {
            case trsWait:
                res = getResources().getColor(R.color.holo_blue_bright);
                break;
            case trsActive:
                res = getResources().getColor(R.color.white1);
                break;
            case trsActBal:
                res = getResources().getColor(R.color.white1);
                break;
            case trsDeal:
                res = getResources().getColor(R.color.green_text);
                break;
            case trsDealChg:
                res = getResources().getColor(R.color.green_text);
                break;
            case trsReject:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelBrok:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelInv:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelBalBrok:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelBalInv:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelOper:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsDelBalOper:
                res = getResources().getColor(R.color.holo_blue_light);
                break;
            case trsActChg:
                res = getResources().getColor(R.color.white1);
                break;
            case trsActBalChg:
                res = getResources().getColor(R.color.white1);
                break;
            default:
                res = getResources().getColor(R.color.green_text);
                break;
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Row adapter that ignores its backing array and draws each row from objList and selectedRow.
     */
    public class CellAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final int id;

        public CellAdapter(Context context, int id) {
            // The one-element array only satisfies the superclass constructor; getCount overrides
            // the size.
            super(context, id, new String[1]);
            this.id = id;
            this.context = context;
        }

        @Override
        public int getCount() {
            return objList.size();
        }

        /**
         * Each call inflates a new row from the layout id and fills it from the order at that
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(id, parent, false);

            // The selected row gets a translucent grey background; other rows are transparent.
            if (selectedRow == position)
                rowView.setBackgroundColor(0xBF888888);
            else
                rowView.setBackgroundColor(Color.TRANSPARENT);

            CDTransitObject curr = objList.get(position);

            TextView state = (TextView) rowView.findViewById(R.id.status);
            state.setText(getTextState(curr.getStatus().intValue()));
            state.setTextColor(getStatusColor(curr.getStatus().intValue()));

            TextView direction = (TextView) rowView.findViewById(R.id.direction);
            // A positive direct value is displayed as sell.
            updateDirectColor(direction, curr.getDirect() > 0);

            // The instrument is looked up by the order's instrument id so that price and volume
            // are rounded with that instrument's precision.
            CDInstrObject instr = CoreHelper.share().getInstrument(curr.getInstrId().toString());

            TextView price = (TextView) rowView.findViewById(R.id.price);
            price.setText(CoreHelper.roundDouble(instr, curr.getPrice()));

            TextView instrum_name = (TextView) rowView.findViewById(R.id.instrum_name);
            instrum_name.setText(instr.getSymbol());

            TextView qty = (TextView) rowView.findViewById(R.id.qty);
            qty.setText(CoreHelper.splitLong(curr.getQuantity()));

            TextView volume = (TextView) rowView.findViewById(R.id.volume);
            volume.setText(CoreHelper.roundDouble(instr, curr.getVolume()));

            TextView rest = (TextView) rowView.findViewById(R.id.rest);
            rest.setText(CoreHelper.splitLong(curr.getRemainder()));

            TextView serial = (TextView) rowView.findViewById(R.id.serial);
            serial.setText(CoreHelper.splitLong(curr.getTransSerial()));

            TextView ord_serial = (TextView) rowView.findViewById(R.id.ord_serial);
            ord_serial.setText(CoreHelper.splitLong(curr.getOrdSerial()));

            TextView date = (TextView) rowView.findViewById(R.id.date);
            date.setText(getDate(curr.getDateTime()));

            TextView expired = (TextView) rowView.findViewById(R.id.expired);
            expired.setText(getDate(curr.getExpireDate()));

            return rowView;
        }
    }

    /**
     * Constants are looked up by ordinal from the stored status, so their declaration order must
     * match the numeric codes in the comments; trsDealChg must remain last at 13.
     */
    enum TTransitStatus {
        trsWait,            // 0         - ord:  waiting for broker's action;  - trs: waiting for system's action
        trsActive,          // 1         - ord:  active order     - trs: n/a
        trsActBal,          // 2         - ord:  active order (balance)  - trs: n/a
        trsDeal,            // 3         - ord:  deal;                 - trs:deal
        trsReject,          // 4         - ord:  rejected by system  - trs: drop for deal
        trsDelBrok,         // 5         - ord:  deleted by broker - trs: n/a
        trsDelInv,          // 6         - ord:  deleted by investor  - trs: n/a
        trsDelBalBrok,      // 7         - ord:  deleted order's balance by broker  - trs: n/a
        trsDelBalInv,       // 8         - ord:  deleted order's balance by investor  - trs: n/a
        trsDelOper,         // 9         - ord:  deleted order by operator  - trs: n/a
        trsDelBalOper,      // 10        - ord:  deleted order's balance by operator  - trs: n/a
        trsActChg,          // 11        - ord:  active order    - trs:   n.a.
        trsActBalChg,       // 12        - ord:  active (balance) order  - trs:  n.a.
        trsDealChg          // 13        - ord:  deal by changes;      - trs:  deal by changes
    }

    /**
     * Builds the cancel confirmation for currOrder; a positive direct value fills {b/s} with the
     * sell word, matching the row display.
     */
    public void btnAction(View sender) {
        switch (sender.getId()) {
            case R.id.reject:
                String s = getString(R.string.msg_confirm_remove);
                CDInstrObject instr = CoreHelper.share().getInstrument(currOrder.getInstrId().toString());
                s = s.replace("{b/s}", currOrder.getDirect() > 0 ? getString(R.string.n_sell) : getString(R.string.n_buy));
                s = s.replace("{stock}", instr.getSymbol());
                s = s.replace("{qty}", CoreHelper.splitLong(currOrder.getQuantity()));
                s = s.replace("{price}", CoreHelper.roundDouble(instr, currOrder.getPrice()));
                OrderConfirmDialog msg = new OrderConfirmDialog(this, s, false);
                msg.show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the rejection for currOrder, identified by its transaction serial.
     */
    @Override
    public void sendRequest() {
        CoreHelper.share().rejectOrder(currOrder.getTransSerial().toString());
    }


}
