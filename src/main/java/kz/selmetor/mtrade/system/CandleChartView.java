/*
 * Draws an instrument's price history as candles or a closing-price line. initChart keeps the
 * points that fall inside the chosen period, sorts them oldest first and asks for a redraw. onDraw
 * scales them between the lowest and highest value shown and gives each point an equal slice of
 * the width.
 */
package kz.selmetor.mtrade.system;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kz.selmetor.mtrade.db.CDGrafHistObject;

/**
 * Price chart of an instrument drawn on a Canvas: candles (green when the close is not below the
 * open, red otherwise, with a min-max wick) or a line through the closes.
 */
public class CandleChartView extends View {
    private List<CDGrafHistObject> points = new ArrayList<CDGrafHistObject>();
    private boolean candles;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CandleChartView(Context context) {
        super(context);
    }

    /**
     * Keeps the points of the last months before the newest point: period -3 or -6 months, 0 for
     * the whole year; then redraws.
     */
    public void initChart(List<CDGrafHistObject> list, boolean candles, int period) {
        this.candles = candles;
        points = new ArrayList<CDGrafHistObject>();

        if (list != null && !list.isEmpty()) {
            // The newest date is found by scanning, so the input list can be in any order.
            Date newest = list.get(0).getDate();
            for (CDGrafHistObject obj : list) {
                if (obj.getDate().after(newest)) newest = obj.getDate();
            }
            Calendar from = Calendar.getInstance();
            from.setTime(newest);
            // A period of 0 becomes -12. With period -3 and the newest point on the 20th of month
            // M, the cutoff is the 20th of month M-3, and a point on that day is still kept.
            from.add(Calendar.MONTH, period == 0 ? -12 : period);

            for (CDGrafHistObject obj : list) {
                if (!obj.getDate().before(from.getTime())) points.add(obj);
            }
            Collections.sort(points, new Comparator<CDGrafHistObject>() {
                @Override
                public int compare(CDGrafHistObject a, CDGrafHistObject b) {
                    return a.getDate().compareTo(b.getDate());
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has a size and at least one point.
        if (points.isEmpty() || getWidth() == 0 || getHeight() == 0) return;

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (CDGrafHistObject obj : points) {
            // Candles scale on the full min-max range, while the line scales only on closes.
            min = Math.min(min, candles ? obj.getMin() : obj.getClose());
            max = Math.max(max, candles ? obj.getMax() : obj.getClose());
        }
        // A flat series would make max - min zero and y() divide by it, so the range is widened to
        // value ± 1.
        if (max - min < 1e-9) {
            max += 1;
            min -= 1;
        }

        // A width of 600 with 30 points gives step 20, stroke 2.5, a body 12 wide and point 0
        // centred at x 10.
        float step = (float) getWidth() / points.size();
        paint.setStrokeWidth(Math.max(1f, step / 8));

        for (int i = 0; i < points.size(); i++) {
            CDGrafHistObject obj = points.get(i);
            float x = step * i + step / 2;
            if (candles) {
                paint.setColor(obj.getClose() >= obj.getOpen() ? 0xFF15BE00 : 0xFFF00000);
                canvas.drawLine(x, y(obj.getMax(), min, max), x, y(obj.getMin(), min, max), paint);
                float top = y(Math.max(obj.getOpen(), obj.getClose()), min, max);
                float bottom = y(Math.min(obj.getOpen(), obj.getClose()), min, max);
                // top + 1 keeps a candle whose open equals its close one pixel tall, so it stays
                // visible.
                canvas.drawRect(x - step * 0.3f, top, x + step * 0.3f, Math.max(bottom, top + 1), paint);
            } else if (i > 0) {
                paint.setColor(0xFF0071FF);
                CDGrafHistObject prev = points.get(i - 1);
                canvas.drawLine(x - step, y(prev.getClose(), min, max), x, y(obj.getClose(), min, max), paint);
            }
        }
    }

    private float y(double value, double min, double max) {
        // Maps min to the bottom edge and max to the top. With height 400, min 10 and max 20, the
        // value 15 gives 200.
        return (float) (getHeight() - (value - min) / (max - min) * getHeight());
    }
}
