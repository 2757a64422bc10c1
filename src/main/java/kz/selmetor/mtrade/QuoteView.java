/*
 * Shows the quote list for the instrument held in CoreHelper's currInstrument, with a header of
 * instrument fields and a candle chart. Two integer settings read from storage in onCreate choose
 * which header columns appear. Three local broadcasts drive updates: quote updates reload or
 * redraw the list, history updates rebuild the chart, and instrument updates refresh the header.
 * Tapping a quote row or the order button opens NewOrderView inside the parent TabGroupActivity,
 * with price, quantity and direction extras.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kz.selmetor.mtrade.db.CDGrafHistObject;
import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.db.CDQuoteObject;
import kz.selmetor.mtrade.system.CandleChartView;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.system.TabGroupActivity;
import kz.selmetor.trade.simulator.R;

public class QuoteView extends Activity {
	
	/**
	 * Setting for the first header column group. Both settings are read only in onCreate, so a
	 * changed stored value takes effect when the activity is next created.
	 */
	private int currColOne;
	/**
	 * Setting shared by the second and third header column groups, choosing names and values for
	 * columns 1 and 2 alike.
	 */
	private int currColTwo;
	
	// define object list and adapter
	private List<CDQuoteObject> quoteList;
	private CellAdapter editAdapter;
	private CandleChartView chart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_view);
		
		
		currColOne = CoreHelper.getInteger("storage_instr_col_one");
		currColTwo = CoreHelper.getInteger("storage_instr_col_two");
		
		quoteList = CoreHelper.share().getQuote();
		

		final ListView listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(editAdapter = new CellAdapter(this, R.layout.quote_cell));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A row with zero sell quantity is treated as a buy-side quote and passes its buy
				// quantity with direction true. Any other row passes its sell quantity with
				// direction false. viewNewOrder inverts the flag, so for price 10.5, buy 500 and
				// sell 0, the order screen gets price 10.5, quantity 500 and direction false.
				CDQuoteObject quoteObject = quoteList.get(position);
				if (quoteObject.getQtySell() == 0) {
					viewNewOrder(quoteObject.getPrice(), quoteObject.getQtyBuy(), true);
				}
				else {
					viewNewOrder(quoteObject.getPrice(), quoteObject.getQtySell(), false);
				}

			}
		});
		
		// The header is filled once here from the current instrument, and later changes arrive
		// through mMessageInstrReceiver.
		updateInstrView();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, 
				new IntentFilter("ntf_update_quote_view")); 
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageChartReceiver, 
				new IntentFilter("ntf_update_graf_hist_view")); 
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageInstrReceiver, 
				new IntentFilter("ntf_update_instr_view")); 
		
		final FrameLayout view = (FrameLayout) findViewById(R.id.chart);
		view.addView(chart = new CandleChartView(this));
		// mMessageChartReceiver reloads the chart with the same history source and the same
		// arguments.
		chart.initChart(CoreHelper.share().getChart(), true, -3);
	}
	
	/**
	 * Reads currInstrument afresh on each call, so the header always reflects the instrument
	 * CoreHelper holds now. Column 0 uses currColOne, while columns 1 and 2 both use currColTwo,
	 * each showing a name and two values.
	 */
	private void updateInstrView() {
		CDInstrObject instr = CoreHelper.share().currInstrument;
		
		TextView instrumNameView = (TextView)findViewById(R.id.instrum_name);
		instrumNameView.setText(instr.getSymbol());
		TextView tradeStatusView = (TextView)findViewById(R.id.trade_status);
		tradeStatusView.setText(instr.getTradeStatus());
		
		TextView col0NameView = (TextView)findViewById(R.id.col_0_name);
		col0NameView.setText(CDInstrObject.getCol0Name(currColOne));
		TextView col1NameView = (TextView)findViewById(R.id.col_1_name);
		col1NameView.setText(CDInstrObject.getCol1Name(currColTwo));
		TextView col2NameView = (TextView)findViewById(R.id.col_2_name);
		col2NameView.setText(CDInstrObject.getCol2Name(currColTwo));
		
		TextView col00View = (TextView)findViewById(R.id.col_0_0);
		col00View.setText(instr.getCol00Value(currColOne));
		TextView col01View = (TextView)findViewById(R.id.col_0_1);
		col01View.setText(instr.getCol01Value(currColOne));
		
		TextView col10View = (TextView)findViewById(R.id.col_1_0);
		col10View.setText(instr.getCol10Value(currColTwo));
		TextView col11View = (TextView)findViewById(R.id.col_1_1);
		col11View.setText(instr.getCol11Value(currColTwo));
		
		TextView col20View = (TextView)findViewById(R.id.col_2_0);
		col20View.setText(instr.getCol20Value(currColTwo));
		TextView col21View = (TextView)findViewById(R.id.col_2_1);
		col21View.setText(instr.getCol21Value(currColTwo));
	}
	
	// receiver of chart
	private BroadcastReceiver mMessageChartReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// Fetches the whole history again and rebuilds the chart from it rather than appending.
		// The count is logged at error level on every update.
		List <CDGrafHistObject> charts = CoreHelper.share().getChart();
		Log.e(getClass().getSimpleName(), "Charts Count: "+charts.size());
		chart.initChart(charts, true, -3);
	  }
	};
	
	// receiver of instr
	private BroadcastReceiver mMessageInstrReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		updateInstrView();
	  }
	}; 
	
	// receiver of messages
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// Only an extra value of 1 replaces quoteList. A missing extra or any other value just
		// redraws the rows from the list already held.
		int value = intent.getIntExtra("extra_info_value", 0);
		if (value == 1) {
			quoteList = CoreHelper.share().getQuote();
		}
		editAdapter.notifyDataSetChanged();
	  }
	}; 
	
	@Override
	protected void onDestroy() {
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageChartReceiver); 
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageInstrReceiver);
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver); 
	  super.onDestroy();
	}
	
	/**
	 * The intent is built on the parent context and started through startChildActivity. This
	 * activity must therefore be hosted by a TabGroupActivity, or the cast throws
	 * ClassCastException. direction is inverted before it is stored in extra_quote_direction.
	 */
	private void viewNewOrder(double price, long qty, boolean direction) {
		final Intent viewIntent = new Intent(this.getParent(), NewOrderView.class);
		viewIntent.putExtra("extra_quote_price", price);
		viewIntent.putExtra("extra_quote_qty", qty);
		viewIntent.putExtra("extra_quote_direction", !direction);
		((TabGroupActivity) this.getParent()).startChildActivity("NewOrderView", viewIntent);
	}
	
	public void btnAction(View sender) {
		switch (sender.getId()) {
			case R.id.chart_zoom: 
	    		final Intent viewIntent = new Intent(this, ChartView.class);
				startActivity(viewIntent);
				break;
			case R.id.order:
				// The order button has no quote behind it, so price and quantity are 0, and after
				// inversion extra_quote_direction is true.
				viewNewOrder(0, 0, false);
				break;
			case R.id.back:
				finish();
				break;
		    default:
		        break;
		}
	}
	
	public class CellAdapter extends ArrayAdapter<String> {
		  
		  private final Context context;
		  private final int id;

			/**
			 * Reads quoteList in place of the one-element placeholder array passed to
			 * ArrayAdapter.
			 */
			@Override
			public int getCount() {
				return quoteList.size();
			}
		  
		  	public CellAdapter(Context context, int id) {
			super(context, id, new String[1]);
			this.id = id;
			this.context = context;
		  }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    
			    // Inflates a fresh row from the constructor's layout on every call, without
			    // reusing convertView.
			    View rowView = inflater.inflate(id, parent, false);
		    	
				CDQuoteObject quoteObject = quoteList.get(position);
				
				final TextView price = (TextView) rowView.findViewById(R.id.price);
				price.setText(CoreHelper.roundDouble(CoreHelper.share().currInstrument, quoteObject.getPrice()));
				
				final TextView sellView = (TextView) rowView.findViewById(R.id.sell);
				String value = CoreHelper.splitLong(quoteObject.getQtySell());
				// A sell quantity that splitLong renders as "-" hides the sell cell while keeping
				// its space.
				sellView.setVisibility(value.equals("-")? View.INVISIBLE: View.VISIBLE);
				sellView.setText(value);
				sellView.setTag(quoteObject.getPrice());
				
				final TextView buyView = (TextView) rowView.findViewById(R.id.buy);
				buyView.setTag(quoteObject.getPrice());
				
				value = CoreHelper.splitLong(quoteObject.getQtyBuy());
				// The price color follows the buy side: rows without a buy quantity get
				// 0xFFFF6164, and rows with one get 0xFF00FF14. These are the same pair
				// PortfolioView uses for its sell and buy labels.
				if (value.equals("-")) {
					buyView.setVisibility(View.INVISIBLE);
					price.setTextColor(0xFFFF6164);
				}
				else {
					price.setTextColor(0xFF00FF14);
				}
				buyView.setText(value);
				
			    return rowView;
			}
	}
}
