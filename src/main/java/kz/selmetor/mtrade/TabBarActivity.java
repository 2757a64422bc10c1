package kz.selmetor.mtrade;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.mtrade.tab.InstrumentTab;
import kz.selmetor.trade.simulator.R;

/**
 * The tab screen opened after login: instruments, orders, portfolio and news. It is the context
 * that dialogs and ChartView use (CoreHelper.msgActivity).
 */
public class TabBarActivity extends TabActivity {
    /**
     * Number of started top-level screens (this one, ChartView, ReadRssView); zero in onStop means
     * the app left the foreground.
     */
    public static int sessionDepth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bar);

        CoreHelper.msgActivity = this;

        TabHost tabHost = getTabHost();
        addTab(tabHost, "instruments", R.string.title_instrument, InstrumentTab.class);
        addTab(tabHost, "orders", R.string.orders, OrderView.class);
        addTab(tabHost, "portfolio", R.string.title_portfolio, PortfolioView.class);
        addTab(tabHost, "news", R.string.news, RssView.class);
    }

    private void addTab(TabHost tabHost, String tag, int title, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(title))
                .setContent(new Intent(this, screen)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        sessionDepth++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sessionDepth > 0) sessionDepth--;

        if (sessionDepth == 0) {
            Log.e(this.getClass().getSimpleName(), "app went to background");

            finish();
            CoreHelper.msgActivity = null;
            CoreHelper.share().disconnect();
        }
    }
}
