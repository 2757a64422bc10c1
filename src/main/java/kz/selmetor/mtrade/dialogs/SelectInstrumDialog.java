/*
 * Shows the instruments in a dialog list and lets the user toggle each one in or out of the active
 * set by tapping its row, with a check mark on active rows. The instrument list and the active ID
 * list are read from CoreHelper once, when the dialog is built. Taps edit the active list in place
 * and redraw the rows. The action button stores the list back through CoreHelper, sends a local
 * "ntf_update_instr_view" broadcast and closes the dialog.
 */
package kz.selmetor.mtrade.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Диалоговое окно выбора инструментов
 *
 */
public class SelectInstrumDialog extends Dialog
        implements View.OnClickListener{

    /**
     * Список активных инструментов
     * */
    private List<Long> activeInstr;

    /**
     * Список инструментов
     * */
    private List<CDInstrObject> instrList;

    private CellAdapter editAdapter;

    public SelectInstrumDialog(){
        super(CoreHelper.msgActivity);

        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_instr_dialog);
        findViewById(R.id.btn_action).setOnClickListener(this);

        activeInstr = CoreHelper.getActiveInstr();
        instrList = CoreHelper.share().getInstruments(false);

        ListView listview = (ListView) findViewById(R.id.listView);

        editAdapter = new CellAdapter(CoreHelper.msgActivity,
                R.layout.select_instr_cell, instrList);

        listview.setAdapter(editAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ID stays a boxed Long so remove(Object) deletes that ID by value rather than
                // treating it as an index; the contains check means an ID is never added twice.
                Long instrId = instrList.get(position).getId();
                if(activeInstr.contains(instrId))
                    activeInstr.remove(instrId);
                else
                    activeInstr.add(instrId);
                // Without this redraw the tapped row would keep its old check-mark state until it
                // is rebuilt.
                editAdapter.notifyDataSetChanged();
             }
        });
    }

    /**
     * Отсылаем сообщение
     * */
    private void sendMessage(){
        // Receivers match on this action string; the extra always carries 1.
        Intent intent = new Intent("ntf_update_instr_view");
        intent.putExtra("extra_info_value", 1);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_action:
                // The selection is stored before the broadcast goes out, so it is already in
                // CoreHelper when receivers run.
                CoreHelper.setActiveInstr(activeInstr);
                sendMessage();
                this.dismiss();
                break;
        }
    }

    /**
     * Адаптер для собственных ячеек на основе ArrayAdapter<String>
     * */
    public class CellAdapter extends ArrayAdapter<String> {

        private final Context context;
        List<CDInstrObject> values;
        private final int id;

        @Override
        public int getCount() {
            // The count comes from the instrument list, not from the placeholder array passed to
            // the base class.
            return values.size();
        }

        public CellAdapter(Context context, int resource, List<CDInstrObject> objects) {
            // The array only gives the base adapter a length and holds nulls; the rows are drawn
            // from the instrument list instead.
            super(context, resource, new String[objects.size()]);
            this.id = resource;
            this.context = context;
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(id, parent, false);
            TextView textName = (TextView) rowView.findViewById(R.id.instrum_name);
            textName.setText(instrList.get(position).getSymbol());

            TextView textNin = (TextView) rowView.findViewById(R.id.nin);
            textNin.setText(instrList.get(position).getNin());

            TextView textDescr = (TextView) rowView.findViewById(R.id.text);
            textDescr.setText(instrList.get(position).getDescRu());

            ImageView img = (ImageView) rowView.findViewById(R.id.checked);
            // For example, if ID 5 is active, its row shows the mark and the others hide it.
            // INVISIBLE rather than GONE keeps the icon's space, so text lines up on every row.
            img.setVisibility(activeInstr.contains(instrList.get(position).getId()) ?
                    View.VISIBLE : View.INVISIBLE);
            return rowView;
        }
    }
}
