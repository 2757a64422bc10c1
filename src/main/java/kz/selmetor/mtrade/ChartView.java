/*
 * Shows a candle chart of the list held by CoreHelper and lets the user pick a period and toggle
 * candles. Each button rebuilds the chart through initChart with the stored list, candle flag and
 * period. The chosen period and the candle flag are kept in fields between taps, so each button
 * changes only one of them. onStart and onStop share the static TabBarActivity.sessionDepth
 * counter with other screens, and when it falls to zero the whole session is closed.
 */
package kz.selmetor.mtrade;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import kz.selmetor.mtrade.db.CDGrafHistObject;
import kz.selmetor.mtrade.system.CandleChartView;
import kz.selmetor.mtrade.system.CoreHelper;
import kz.selmetor.trade.simulator.R;

public class ChartView extends Activity {
    private CandleChartView chart;
    private List<CDGrafHistObject> objects;
    private boolean isCandleVisible;

    /**
     * Starts at the same value the threeMonth button sets, which matches the threeMonth label
     * being grayed in onCreate.
     */
    private int lastPeriod = -3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_view);

        objects = CoreHelper.share().getChart();

        FrameLayout view = (FrameLayout) findViewById(R.id.chart);
        // The chart view is built with CoreHelper.msgActivity as its context instead of this
        // activity.
        view.addView(chart = new CandleChartView(CoreHelper.msgActivity));
        chart.initChart(objects, true, lastPeriod);

        ((TextView) findViewById(R.id.candle)).setTextColor(Color.GRAY);
        ((TextView) findViewById(R.id.threeMonth)).setTextColor(Color.GRAY);

        isCandleVisible = true;
    }

    public void btnAction(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;

            // Gray marks the selected period button and the other two get the other color; the
            // chart is then redrawn with the stored candle flag.
            case R.id.threeMonth: {
                ((TextView) findViewById(v.getId())).setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.sixMonth)).setTextColor(0xFF0071FF);
                ((TextView) findViewById(R.id.oneYear)).setTextColor(0xFF0071FF);

                lastPeriod = -3;
                chart.initChart(objects, isCandleVisible, lastPeriod);
            }
            break;

            case R.id.sixMonth: {
                ((TextView) findViewById(v.getId())).setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.threeMonth)).setTextColor(0xFF0071FF);
                ((TextView) findViewById(R.id.oneYear)).setTextColor(0xFF0071FF);

                lastPeriod = -6;
                chart.initChart(objects, isCandleVisible, lastPeriod);
            }
            break;

            case R.id.oneYear: {
                ((TextView) findViewById(v.getId())).setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.threeMonth)).setTextColor(0xFF0071FF);
                ((TextView) findViewById(R.id.sixMonth)).setTextColor(0xFF0071FF);

                lastPeriod = 0;
                chart.initChart(objects, isCandleVisible, lastPeriod);
            }
            break;

            case R.id.candle: {
                // Toggles rather than sets, so the text color follows the new state: gray while
                // candles are shown.
                isCandleVisible = !isCandleVisible;
                ((TextView) findViewById(v.getId())).setTextColor(isCandleVisible ? Color.GRAY : 0xFF0071FF);
                chart.initChart(objects, isCandleVisible, lastPeriod);

            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TabBarActivity.sessionDepth++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded so the shared counter never goes below zero, even if onStop runs without a
        // matching onStart.
        if (TabBarActivity.sessionDepth > 0) TabBarActivity.sessionDepth--;

        // Zero means no counted screen is started, which is treated as the app going to
        // background. In that case this screen and msgActivity are finished, msgActivity is
        // cleared, and CoreHelper disconnects.
        if (TabBarActivity.sessionDepth == 0) {
            Log.e(this.getClass().getSimpleName(), "app went to background");

            finish();
            CoreHelper.msgActivity.finish();
            CoreHelper.msgActivity = null;
            CoreHelper.share().disconnect();
        }
    }

}
