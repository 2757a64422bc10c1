package kz.selmetor.mtrade;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

/**
 * Shows the page of a news item; RssView passes its link in "extra_info_value".
 */
public class ReadRssView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_read_view);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("extra_info_value"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted as ChartView does, so leaving the tab screen for the reader is not taken for the
        // app going to the background.
        TabBarActivity.sessionDepth++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (TabBarActivity.sessionDepth > 0) TabBarActivity.sessionDepth--;

        if (TabBarActivity.sessionDepth == 0) {
            Log.e(this.getClass().getSimpleName(), "app went to background");

            finish();
            if (CoreHelper.msgActivity != null) CoreHelper.msgActivity.finish();
            CoreHelper.msgActivity = null;
            CoreHelper.share().disconnect();
        }
    }
}
