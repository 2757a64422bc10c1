package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kz.selmetor.mtrade.db.CDArcDealObject;
import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Shows archived deals in a dialog hosted by CoreHelper.msgActivity. The constructor keeps the
 * given list, and CellAdapter gives the list's size as its count and builds each row from the deal
 * at that position. Price and volume are rounded for the deal's instrument through
 * CoreHelper.roundDouble, while quantity and serial numbers go through CoreHelper.splitLong. The
 * close button dismisses the dialog, and the dialog can also be cancelled by touching outside it
 * or by Back.
 */
public class ArcDealsDialog extends Dialog implements View.OnClickListener {
    private List<Long> activeInstr;
    /**
     * The adapter reads this list on every getCount and getView call. It is assigned before the
     * adapter is attached, so the list is in place before the first layout pass.
     */
    List<CDArcDealObject> dealsList;
    private CellAdapter editAdapter;

    public ArcDealsDialog(List<CDArcDealObject> list) {
        super(CoreHelper.msgActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.arc_deals_dialog);
        dealsList = list;
        findViewById(R.id.close).setOnClickListener(this);
        activeInstr = CoreHelper.getActiveInstr();
        ListView listview = (ListView) findViewById(R.id.listView);
        editAdapter = new CellAdapter(CoreHelper.msgActivity, R.layout.deal_cell);
        listview.setAdapter(editAdapter);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * A new formatter is made per call, so no formatter is shared between calls. Locale.ROOT keeps
     * the output the same on any device: zero-padded day, month and four-digit year, separated by
     * dots.
     */
    private String getDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        return sdf.format(date);
    }

    /**
     * false shows buy in green and true shows sell in red. getView passes getDirect() > 0, so a
     * direct of 1 shows sell, while 0 or a negative value shows buy.
     */
    private void updateDirectColor(TextView text, boolean direction) {
        if (!direction) {
            text.setTextColor(0xff00ff14);
            text.setText(getContext().getString(R.string.a_buy_ipad));
        } else {
            text.setTextColor(0xffff6164);
            text.setText(getContext().getString(R.string.a_sell_ipad));
        }
    }

    /**
     * The ArrayAdapter's own one-element String array is not used for rows, because getCount and
     * getView are overridden to read dealsList instead.
     */
    public class CellAdapter extends ArrayAdapter<String> {

        private final int id;
        private final Context context;

        @Override
        public int getCount() {
            return dealsList.size();
        }

        public CellAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, new String[1]);
            id = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.deal_cell, parent, false);
            CDArcDealObject object = dealsList.get(position);
            TextView status = (TextView) rowView.findViewById(R.id.status);
            status.setVisibility(View.INVISIBLE);
            TextView desc_status = (TextView) rowView.findViewById(R.id.desc_status);
            desc_status.setVisibility(View.INVISIBLE);
            TextView direction = (TextView) rowView.findViewById(R.id.direction);
            // The direction is treated as a flag: greater than zero means sell.
            updateDirectColor(direction, object.getDirect() > 0L);
            TextView price = (TextView) rowView.findViewById(R.id.price);
            // The instrument is looked up by the deal's instrument id as a string and sets the
            // rounding for price and volume. getInstrId, getQuantity, getDealSerial and
            // getOrdSerial must be non-null, because they are converted or unboxed here.
            CDInstrObject instrument = CoreHelper.share().getInstrument(object.getInstrId().toString());
            price.setText(CoreHelper.roundDouble(instrument, object.getPrice()));
            TextView qty = (TextView) rowView.findViewById(R.id.qty);
            qty.setText(CoreHelper.splitLong(object.getQuantity().longValue()));
            TextView volume = (TextView) rowView.findViewById(R.id.volume);
            volume.setText(CoreHelper.roundDouble(instrument, object.getVolume()));
            TextView serial = (TextView) rowView.findViewById(R.id.serial);
            serial.setText(CoreHelper.splitLong(object.getDealSerial().longValue()));
            TextView ord_serial = (TextView) rowView.findViewById(R.id.ord_serial);
            ord_serial.setText(CoreHelper.splitLong(object.getOrdSerial().longValue()));
            TextView date_time = (TextView) rowView.findViewById(R.id.date);
            date_time.setText(getDate(object.getDateTime()));
            return rowView;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button has a listener, so close is the only id handled.
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            default:
                break;
        }
    }
}
