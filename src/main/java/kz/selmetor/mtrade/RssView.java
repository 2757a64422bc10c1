/*
 * Lists news articles by title and publication date, and opens ReadRssView for the tapped
 * article's link. The list starts empty. On each resume a new RssService is created with this
 * activity, and setRssFeed swaps in a feed and redraws.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.selmetor.mtrade.rss.RssService;
import kz.selmetor.mtrade.rss.domain.Article;
import kz.selmetor.trade.simulator.R;

public class RssView extends Activity {
	
	
	
	// define object list and adapter
	private List<Article> objList = new ArrayList <Article> ();
	private CellAdapter editAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_view);
		
		final ListView listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(editAdapter = new CellAdapter(this, R.layout.rss_cell));
		listview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						Article rss = objList.get(position);
						viewReading(rss.getLink());
					}
		});
	}
	
	private void viewReading(String link) {
		Intent intent = new Intent(this, ReadRssView.class);
		// The article link is passed to ReadRssView under the extra_info_value key.
		intent.putExtra("extra_info_value", link);
		startActivity(intent);
	}
	
	/**
	 * Replaces the list reference with the given feed and redraws. getCount then reads the new
	 * list, so a null feed throws NullPointerException on the next layout pass.
	 */
	public void setRssFeed(List <Article> feed) {
		objList = feed;
		editAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new RssService is created every time the activity resumes, including on return from
		// ReadRssView, not only on first creation.
		new RssService(this);
	}
	
	public class CellAdapter extends ArrayAdapter<String> {
		  
		  private final Context context;
		  private final int id;

			@Override
			public int getCount() {
				return objList.size();
			}
		  
		  	/**
		  	 * The one-element array only satisfies the ArrayAdapter constructor, since getCount
		  	 * and getView read objList.
		  	 */
		  	public CellAdapter(Context context, int id) {
			super(context, id, new String[1]);
			this.id = id;
			this.context = context;
		  }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    
			    View rowView = inflater.inflate(id, parent, false);
		    	
				Article rss = objList.get(position);
				TextView titleView = (TextView) rowView.findViewById(R.id.text);
				titleView.setText(rss.getTitle());
				
				TextView dateView = (TextView) rowView.findViewById(R.id.date);
				dateView.setText(rss.getPubDate());
				
			    return rowView;
			}
	}
}
