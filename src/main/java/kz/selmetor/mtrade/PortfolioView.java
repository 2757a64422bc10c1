/*
 * Shows one scrolling list of the user's sub-account positions, then a section header, then the
 * deal list, all taken from the shared CoreHelper instance. objList holds these mixed rows in that
 * fixed order, and CellAdapter picks a row layout from each element's runtime type. Local
 * broadcasts rebuild or redraw the list. A deal or sub-account update with extra value 1 reloads
 * objList, and an archive update refreshes the set of instruments whose archive deals are loaded.
 * Tapping a sub-account whose instrument is in that set opens a dialog of its archive deals, and
 * the receivers registered in onCreate are removed in onDestroy.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.app.ProgressDialog;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kz.selmetor.mtrade.db.CDDealObject;
import kz.selmetor.mtrade.db.CDInstrObject;
import kz.selmetor.mtrade.db.CDSubAccountObject;
import kz.selmetor.mtrade.dialogs.ArcDealsDialog;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

public class PortfolioView extends Activity {
	/**
	 * Deal states in ordinal order, from 0 for dsConfirmed through 21 for dsRejectRepo. A deal's
	 * integer status is used directly as an index into values(), so the order of these constants
	 * must match the numbering of statuses carried by deals. Inserting or reordering a constant
	 * would shift the label and color of every state after it.
	 */
	public enum TDealStatus {
		dsConfirmed, 						//сделка выполнена и готова к оплате (статус по умолчанию)
		dsRejectedConf, 			//сделка отвергнута инвестором
		dsRejectedPart, 			//сделка отвергнута контрагентом
		dsRejectedSys, 					//сделка отвергнута системой
		dsWaitsConf, 						//сделка ожидает подтверждения инвестором
		dsWaitsPart, 						//сделка ожидает подтверждения контрагентом
		dsWaitsSys,  						//сделка ожидает подтверждения биржей
		dsWaitsBuyer,  					//внебиржевая сделка ожидает оплаты покупателем
		dsPaidBuyer,   					//внебиржевая сделка оплачена покупателем
		dsUnpaid,								//внебиржевая сделка не оплачена покупателем
		dsNoteDelivered, 				//внебиржевая поставка прошла удачно
		dsUndelivered, 					//внебиржевая поставка не удалась
		dsWaitsChange, 					//внебиржевая сделка ожидает изм. по коротк.ордеру
		dsWaitsAgree, 					//сделка ожидает согласования
		dsRejectDepo,						//согласованная внебиржевая сделка не обеспечена 
		dsRejectedSysNoMoney, 	//внебиржевая сделка локально отклонена из-за отсутствия денег
		dsRejectedSysNoSecur, 	//внебиржевая сделка локально отклонена из-за отсутствия бумаг
		dsWaitsAgreeDoubleNoMoney, //внебирж. сделка на покупку ожидает согласования, отсутствует обеспечение на покупателе ничем не блокируется на продавце
		dsWaitsAgreeDoubleNoSecur, //внебирж. сделка на продажу ожидает согласования, отсутствует обеспечение на продавце ничем не блокируется на покупателе
		dsNoAgreementNoMoney,   //внебирж. сделка на покупку не согласована, отсутствует обеспечение на покупателе ничем не блокируется на продавце
		dsNoAgreementNoSecur,   //внебирж. сделка на продажу не согласована, отсутствует обеспечение на продавце ничем не блокируется на покупателе
		dsRejectRepo, 					//сделка репо отвергнута относительно сделки-обеспечения.
	}
	
	// define object list and adapter
	private List <Object> objList = new ArrayList <Object> ();
	/**
	 * Adapter over objList, which holds sub-account objects first, then the localized deals header
	 * string, then deal objects. onCreate and mMessageReceiver both build that order the same way,
	 * and the adapter treats any element that is neither a sub-account nor a String as a deal.
	 */
	private CellAdapter editAdapter;
	/**
	 * Instrument names whose archive deals are loaded. The set is read once when the activity
	 * object is constructed and replaced in mMessageArcReceiver. It decides both whether a
	 * sub-account row shows its arrow and whether tapping that row opens the archive dialog.
	 */
	private Set <String> containArc = CoreHelper.share().getLoadedArcDeals();
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portfolio_view);
		
		// Sub-accounts, then the header, then deals. The header string must sit between the two
		// groups so that it labels the deals that follow it.
		objList.addAll(CoreHelper.share().getSubAccounts());
		objList.add(getString(R.string.deals));
		objList.addAll(CoreHelper.share().getDeals());
		
		CoreHelper.share().initSubscription();
		

		final ListView listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(editAdapter = new CellAdapter(this, R.layout.order_cell));
		// Keeps child views of each row from taking focus, so a tap on a row reaches the item
		// click listener below.
		listview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The position indexes objList directly, matching getCount and getView. Header and
				// deal rows do nothing on tap, and a sub-account row opens the dialog only if its
				// instrument name is in containArc.
				Object obj = objList.get(position);
				if (obj instanceof CDSubAccountObject && containArc.contains(((CDSubAccountObject) obj).getInstrum()))
					new ArcDealsDialog(CoreHelper.share().getArcDeals(((CDSubAccountObject) obj).getInstrum())).show();
			}
		});
		
		// One receiver serves both deal and sub-account updates, since either kind rebuilds the
		// whole combined list.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, 
				new IntentFilter("ntf_update_deal_view")); 
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, 
				new IntentFilter("ntf_update_sub_account_view")); 
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageArcReceiver, 
				new IntentFilter("ntf_update_arc_deal_view")); 
	}
	
	/**
	 * Formats a millisecond timestamp as day.month.year in the formatter's default time zone. The
	 * value 0 is shown as "-" instead of a date. A null argument throws NullPointerException at
	 * the comparison, through unboxing.
	 */
	private String getDate(Long date) {
		String text;
		if (date == 0) {
			text = "-";
		}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
			text = sdf.format(new Date(date));
		}
		return text;
	}
	
	/**
	 * Uses the same dd.MM.yyyy pattern as the Long overload but has no placeholder for zero. Which
	 * overload runs at the call site depends on the declared type of the deal's date.
	 */
	private String getDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
		return sdf.format(date);
	}
	
	/**
	 * Sets the direction label and its color: false gives the buy label and true gives the sell
	 * label. The caller passes getDirect() > 0, so a direct value of 1 shows sell, and 0 or any
	 * negative value shows buy. The two colors are the same values QuoteView uses for quote
	 * prices.
	 */
	private void updateDirectColor(TextView text, boolean direction) {
        if (!direction) {
        	text.setTextColor(0xFF00FF14);
        	text.setText(getString(R.string.a_buy_ipad));
        }
        else {
        	text.setTextColor(0xFFFF6164);
        	text.setText(getString(R.string.a_sell_ipad));
        }
	}
	
	/**
	 * Maps a numeric deal status to its short localized label through TDealStatus ordinals. A
	 * status below 0 or above 21 throws ArrayIndexOutOfBoundsException at values()[status], before
	 * the switch runs. For example, status 4 is dsWaitsConf and returns
	 * short_deal_waits_for_confirm.
	 */
	private String getTextState(int status) {
		String stateText;

        TDealStatus statusEnum = TDealStatus.values()[status];
		
		switch (statusEnum) {
        case dsConfirmed:
        	stateText = getString(R.string.short_order_deal);
			break;
        case dsRejectedConf:
        	stateText = getString(R.string.short_deal_rejected_by_investor);
			break;
        case dsRejectedPart:
        	stateText = getString(R.string.short_deal_rejected_by_partner);
			break;
        case dsRejectedSys:
        	stateText = getString(R.string.short_deal_rejected_by_cd);
			break;
        case dsRejectedSysNoSecur:
        	stateText = getString(R.string.short_deal_rejected_sec_problem);
			break;
        case dsRejectedSysNoMoney:
        	stateText = getString(R.string.short_deal_rejected_cash_problem);
			break;
        case dsWaitsConf:
        	stateText = getString(R.string.short_deal_waits_for_confirm);
			break;
        case dsWaitsPart:
        	stateText = getString(R.string.short_deal_waits_for_partner);
			break;
        case dsWaitsSys:
        	stateText = getString(R.string.short_deal_waits_for_cd);
			break;
        case dsWaitsBuyer:
        	stateText = getString(R.string.short_deal_waits_for_buyer);
			break;
        case dsPaidBuyer:
        	stateText = getString(R.string.short_deal_paid_by_buyer);
			break;
        case dsUnpaid:
        	stateText = getString(R.string.short_deal_unpaid);
			break;
        case dsNoteDelivered:
        	stateText = getString(R.string.short_deal_note_delivered);
			break;
        case dsUndelivered:
        	stateText = getString(R.string.short_deal_undelivered);
			break;
        case dsWaitsChange:
        	stateText = getString(R.string.short_deal_waits_for_change_note);
			break;
        case dsWaitsAgree:
        	stateText = getString(R.string.short_deal_waits_for_agreement);
			break;
        case dsRejectDepo:
        	stateText = getString(R.string.short_deal_rejected_depo);
			break;
        case dsWaitsAgreeDoubleNoMoney:
        	stateText = getString(R.string.short_deal_waits_cash_problem);
			break;
        case dsWaitsAgreeDoubleNoSecur:
        	stateText = getString(R.string.short_deal_waits_sec_problem);
			break;
        case dsNoAgreementNoMoney:
        	stateText = getString(R.string.short_deal_no_agreement_cash_problem);
			break;
        case dsNoAgreementNoSecur:
        	stateText = getString(R.string.short_deal_no_agreement_sec_problem);
			break;
        case dsRejectRepo:
        	stateText = getString(R.string.short_deal_no_agreement_chg_repo);
			break;
        default:
        	stateText = getString(R.string.short_order_illegal_state);
			break;
		}
		return stateText;
	}
	
	/**
	 * Groups statuses by color. Color.rgb(0, 255, 0) covers confirmed, waiting on investor or
	 * partner, the two buyer states and delivered. Color.rgb(0xFF, 0x66, 0x66) covers every
	 * rejection, the two no-agreement states, unpaid and undelivered. Waiting on the exchange,
	 * waiting for change, and the three waiting-for-agreement states each get their own color. The
	 * index precondition is the same as in getTextState. For example, status 6 is dsWaitsSys and
	 * gives Color.rgb(102, 204, 255).
	 */
	private int getStatusColor(int status) {
		int value;

        TDealStatus statusEnum = TDealStatus.values()[status];
		
		switch (statusEnum) {
        case dsConfirmed:
			value = Color.rgb(0, 255, 0); 
			break;
        case dsRejectedConf:
        case dsRejectedPart:
        case dsRejectedSys:
        case dsRejectedSysNoSecur:
        case dsRejectedSysNoMoney:
        case dsNoAgreementNoMoney:
        case dsNoAgreementNoSecur:
        case dsRejectRepo:
        case dsRejectDepo:
			value = Color.rgb(0xFF, 0x66, 0x66); 
			break;
        case dsWaitsConf:
        case dsWaitsPart:
			value = Color.rgb(0, 255, 0);
			break;
        case dsWaitsSys:
			value = Color.rgb(102, 204, 255); 
			break;
        case dsWaitsBuyer:
        case dsPaidBuyer:
        	value = Color.rgb(0, 255, 0); 
			break;
        case dsUnpaid:
        case dsUndelivered:
        	value = Color.rgb(0xFF, 0x66, 0x66); 
			break;
        case dsNoteDelivered:
        	value = Color.rgb(0, 255, 0); 
			break;
        case dsWaitsChange:
        	value = Color.rgb(128, 0, 128); 
			break;
        case dsWaitsAgree:
        case dsWaitsAgreeDoubleNoMoney:
        case dsWaitsAgreeDoubleNoSecur:
        	value = Color.rgb(0, 255, 255); 
			break;
        default:
			value = Color.rgb(0, 255, 0); 
			break;
		}
		return value;
	}
	
	// receiver of messages
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// A missing extra reads as 0, so only an explicit value of 1 reloads the list. Any other
		// value just redraws the rows from the objects already held. The rebuild repeats the order
		// used in onCreate.
		int value = intent.getIntExtra("extra_info_value", 0);
		if (value == 1) {
			objList.clear();
			objList.addAll(CoreHelper.share().getSubAccounts());
			objList.add(getString(R.string.deals));
			objList.addAll(CoreHelper.share().getDeals());
		}
		editAdapter.notifyDataSetChanged();
	  }
	}; 
	
	private BroadcastReceiver mMessageArcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Re-reads the loaded archive set and redraws, so sub-account rows whose archives are
			// now loaded show the arrow and respond to taps.
			containArc = CoreHelper.share().getLoadedArcDeals();
			editAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onDestroy() {
	  // Each receiver object is unregistered once. For mMessageReceiver, this one call removes it
	  // from both actions it was registered for in onCreate.
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver); 
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageArcReceiver);
	  super.onDestroy();
	}
	
	public void btnAction(View sender) {
	}
	
	/**
	 * ArrayAdapter is given a one-element placeholder array only to satisfy its constructor.
	 * getCount and getView are overridden to read objList instead.
	 */
	public class CellAdapter extends ArrayAdapter<String> {
		  
		  private final Context context;
		  private final int id;

			/**
			 * The row count follows objList, so calling notifyDataSetChanged after objList changes
			 * is enough to resize the list.
			 */
			public int getCount() {
				return objList.size();
			}
		  
		  	public CellAdapter(Context context, int id) {
			super(context, id, new String[1]);
			this.id = id;
			this.context = context;
		  }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each call inflates a fresh row and ignores convertView, so no recycled view
				// state needs resetting. The layout is chosen from the element's type below.
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    
			    View rowView;
		    	
		    	Object obj = objList.get(position);
		    	
		    	if (obj instanceof CDSubAccountObject) {
				
					rowView = inflater.inflate(R.layout.portfolio_cell, parent, false);
					
					CDSubAccountObject subAccount = (CDSubAccountObject) obj;
					
		    		TextView instrumNameView = (TextView) rowView.findViewById(R.id.instrum_name);
				    instrumNameView.setText(subAccount.getInstrum());
				    
		    		TextView accountView = (TextView) rowView.findViewById(R.id.account);
				    accountView.setText(subAccount.getCode());
				    
		    		TextView currentView = (TextView) rowView.findViewById(R.id.current);
				    currentView.setText(CoreHelper.roundDouble(subAccount.getCurrPos()));
				    
		    		TextView enterView = (TextView) rowView.findViewById(R.id.enter);
				    enterView.setText(CoreHelper.roundDouble(subAccount.getInPos()));
				    
		    		TextView restView = (TextView) rowView.findViewById(R.id.rest);
				    restView.setText(CoreHelper.roundDouble(subAccount.getRestPos()));
				    
		    		TextView buyView = (TextView) rowView.findViewById(R.id.buy);
				    buyView.setText(CoreHelper.roundDouble(subAccount.getBuyPlanPos()));
				    
		    		TextView sellView = (TextView) rowView.findViewById(R.id.sell);
				    sellView.setText(CoreHelper.roundDouble(subAccount.getSellPlanPos()));
				    
				    // INVISIBLE rather than GONE keeps the arrow's space, so rows line up whether
				    // or not archives are loaded.
				    rowView.findViewById(R.id.arrow).setVisibility(containArc.contains(subAccount.getInstrum())? View.VISIBLE: View.INVISIBLE);
				}
		    	else if (obj instanceof String) {
		    		rowView = inflater.inflate(R.layout.section_name_cell, parent, false);
		    		
		    		String sectionName = (String) obj;
		    		
		    		TextView titleView = (TextView) rowView.findViewById(R.id.title);
				    titleView.setText(sectionName);
		    	}
		    	else {
		    		// Any element that is neither a sub-account nor a String is cast to
		    		// CDDealObject. A new row type added to objList needs its own branch above
		    		// this one, or this cast throws ClassCastException.
		    		rowView = inflater.inflate(R.layout.deal_cell, parent, false);
		    		
		    		CDDealObject deal = (CDDealObject) obj;

		    		TextView statusView = (TextView) rowView.findViewById(R.id.status);
				    statusView.setText(getTextState(deal.getStatus().intValue()));
				    statusView.setTextColor(getStatusColor(deal.getStatus().intValue()));
		    		
					TextView directionView = (TextView) rowView.findViewById(R.id.direction);
					updateDirectColor(directionView, deal.getDirect() > 0);
					
					TextView priceView = (TextView) rowView.findViewById(R.id.price);
					// The instrument is looked up by the deal's instrument id as a string. It
					// drives the rounding of price and volume, and its symbol names the row.
					CDInstrObject instr = CoreHelper.share().getInstrument(deal.getInstrId().toString());
					priceView.setText(CoreHelper.roundDouble(instr, deal.getPrice()));
					
		    		TextView instrumNameView = (TextView) rowView.findViewById(R.id.instrum_name);
				    instrumNameView.setText(instr.getSymbol());
				    
		    		TextView qtyView = (TextView) rowView.findViewById(R.id.qty);
				    qtyView.setText(CoreHelper.splitLong(deal.getQuantity()));
				    
		    		TextView volumeView = (TextView) rowView.findViewById(R.id.volume);
				    volumeView.setText(CoreHelper.roundDouble(instr, deal.getVolume()));
				    
		    		TextView serialView = (TextView) rowView.findViewById(R.id.serial);
				    serialView.setText(CoreHelper.splitLong(deal.getDealSerial()));
				    
		    		TextView ordSerialView = (TextView) rowView.findViewById(R.id.ord_serial);
				    ordSerialView.setText(CoreHelper.splitLong(deal.getOrdSerial()));
				    
		    		TextView dateView = (TextView) rowView.findViewById(R.id.date);
				    dateView.setText(getDate(deal.getDateTime()));
		    	}

			    return rowView;
			}
	}

}
