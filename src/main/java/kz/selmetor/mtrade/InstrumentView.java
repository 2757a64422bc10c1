/*
 * Lists instruments from CoreHelper in a ListView with two switchable value columns, and opens the
 * quote screen for a tapped instrument inside the parent tab group. The adapter reads instrList
 * and the two column selectors, currColOne and currColTwo, straight from the enclosing activity.
 * Changing any of these fields and calling notifyDataSetChanged is therefore enough to redraw
 * every row. A local broadcast named ntf_update_instr_view refreshes the rows, and reloads the
 * list and subscription first when its flag is 1. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.dialogs.SelectInstrumDialog;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.TabGroupActivity;
import kz.selmetor.trade.simulator.R;

public class InstrumentView extends Activity {
    private int currColOne;
    private int currColTwo;
    private List<CDInstrObject> instrList;
    private CellAdapter editAdapter;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which only redraws the rows with the current list.
            int flag = intent.getIntExtra("extra_info_value", 0);
            if (flag == 1) {
                // Replacing the field is enough for the adapter, since getCount and getView read
                // instrList itself.
                instrList = CoreHelper.share().getInstruments(true);
                CoreHelper.share().initSubscription();
            }

            editAdapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instrum_view);

        //init col variables
        currColOne = CoreHelper.getInteger("storage_instr_col_one");
        currColTwo = CoreHelper.getInteger("storage_instr_col_two");
        // Needs both column selectors set first, because the header labels are built from them.
        updateBtnNames();

        // The list is loaded before the adapter is created, and the subscription is restarted each
        // time the list is loaded, here and in the receiver.
        instrList = CoreHelper.share().getInstruments(true);
        CoreHelper.share().initSubscription();

        //init adapter
        ListView listview = (ListView) findViewById(R.id.listView);
        // The adapter is given instrList but only uses its size for the backing array; rows are
        // drawn from the field.
        editAdapter = new CellAdapter(this, R.layout.instrum_cell, instrList);
        listview.setAdapter(editAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped instrument is stored in CoreHelper before the quote subscription
                // starts, so that subscription runs with the new choice already set.
                CoreHelper.share().currInstrument = instrList.get(position);
                CoreHelper.share().initQuoteChartSubscription();

                viewQuote();
            }
        });
        // Keeps row children from taking focus so that taps reach the item click listener.
        listview.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);

        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("ntf_update_instr_view"));
    }


    private void viewQuote() {
        // Starts QuoteView as a child of the parent tab group; the cast requires this activity to
        // be hosted by a TabGroupActivity.
        Intent tabIntent = new Intent(this.getParent(), QuoteView.class);
        TabGroupActivity parentActivity = (TabGroupActivity) this.getParent();
        parentActivity.startChildActivity("QuoteView", tabIntent);
    }


    private void updateBtnNames() {
        TextView col0 = (TextView) findViewById(R.id.edit_col_0);
        // Header labels are padded with three spaces on each side. The second header joins the two
        // value names of currColTwo with a slash.
        col0.setText("   " + CDInstrObject.getCol0Name(currColOne) + "   ");

        TextView col1 = (TextView) findViewById(R.id.edit_col_1);
        col1.setText("   " + CDInstrObject.getCol1Name(currColTwo) +
                "/" + CDInstrObject.getCol2Name(currColTwo) + "   ");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    public void btnAction(View sender) {
        switch (sender.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.edit:
            case R.id.add:
                viewMsg();
                break;

            case R.id.edit_col_0: {
                // The new position comes from CDInstrObject rather than from currColOne, so the
                // header and rows follow whatever value it returns.
                currColOne = CDInstrObject.nextPosColOne();
                updateBtnNames();
                editAdapter.notifyDataSetChanged();
            }
            break;

            case R.id.edit_col_1: {
                currColTwo = CDInstrObject.nextPosColTwo();
                updateBtnNames();
                editAdapter.notifyDataSetChanged();
            }
            break;

            default:
                break;
        }
    }


    public void viewMsg() {
        SelectInstrumDialog msg = new SelectInstrumDialog();
        msg.show();
    }


    /**
     * Array adapter whose String backing array only fixes the initial size. getCount and getView
     * bypass it and read instrList and the column selectors of the enclosing activity.
     */
    public class CellAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final int id;

        public CellAdapter(Context context, int id, List<CDInstrObject> instr) {
            super(context, id, new String[instr.size()]);

            this.id = id; // resource id
            this.context = context; // context
        }

        @Override
        public int getCount() {
            // Reads the live list, so the count follows instrList after the receiver replaces it.
            return instrList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row from the resource id given to the constructor.
            View rowView = inflater.inflate(id, parent, false);

            CDInstrObject instr = instrList.get(position);

            //instrument name
            TextView instrum_name = (TextView) rowView.findViewById(R.id.instrum_name);
            instrum_name.setText(instr.getSymbol());

            //status
            TextView trade_status = (TextView) rowView.findViewById(R.id.trade_status);
            trade_status.setText(instr.getTradeStatus());

            //col name
            TextView col_0_name = (TextView) rowView.findViewById(R.id.col_0_name);
            // Every row repeats the column names for the current selectors, so a selector change
            // needs a full redraw.
            col_0_name.setText(CDInstrObject.getCol0Name(currColOne));
            TextView col_1_name = (TextView) rowView.findViewById(R.id.col_1_name);
            col_1_name.setText(CDInstrObject.getCol1Name(currColTwo));
            TextView col_2_name = (TextView) rowView.findViewById(R.id.col_2_name);
            col_2_name.setText(CDInstrObject.getCol2Name(currColTwo));

            //col 0 value
            TextView col_0_0 = (TextView) rowView.findViewById(R.id.col_0_0);
            // Column 0 shows two values chosen by currColOne, while columns 1 and 2 each show two
            // values chosen by currColTwo.
            col_0_0.setText(instr.getCol00Value(currColOne));
            TextView col_0_1 = (TextView) rowView.findViewById(R.id.col_0_1);
            col_0_1.setText(instr.getCol01Value(currColOne));

            //col 1 value
            TextView col_1_0 = (TextView) rowView.findViewById(R.id.col_1_0);
            col_1_0.setText(instr.getCol10Value(currColTwo));
            TextView col_1_1 = (TextView) rowView.findViewById(R.id.col_1_1);
            col_1_1.setText(instr.getCol11Value(currColTwo));

            //col 2 value
            TextView col_2_0 = (TextView) rowView.findViewById(R.id.col_2_0);
            col_2_0.setText(instr.getCol20Value(currColTwo));
            TextView col_2_1 = (TextView) rowView.findViewById(R.id.col_2_1);
            col_2_1.setText(instr.getCol21Value(currColTwo));


            return rowView;
        }
    }
}
