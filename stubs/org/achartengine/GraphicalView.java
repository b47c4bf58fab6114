/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve: the view that shows a chart (see l.a.d.b).
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Draws its chart over the whole view. */
public class GraphicalView extends View {

    private final l.a.d.b chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, l.a.d.b chart) {
        super(context);
        this.chart = chart;
    }

    /** Draws the chart again, after its data changed. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}
