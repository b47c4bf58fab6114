/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.f;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** How a chart of several x/y series is drawn: ranges, margins, axes, labels and bars. */
public class c {
    /** One renderer per series, in the dataset's order. */
    public final List<b> r = new ArrayList<>();

    /** Whether a legend is drawn (the app draws its own legend views). */
    public boolean o = true;
    /** Whether the chart title is drawn. */
    public boolean p = true;
    /** Whether the axes are drawn. */
    public boolean h = true;
    /** Whether horizontal grid lines are drawn at the y labels. */
    public boolean q;
    /** Whether vertical grid lines are drawn at the x labels. */
    public boolean g;
    /** Touch handling flags (pan, zoom): a static chart ignores them. */
    public boolean x, Q, R, S, T, m, A;

    /** The grid colour. */
    public int Z = Color.LTGRAY;
    /** The background colour (0: none). */
    public int V;
    /** The axes colour. */
    public int f = Color.LTGRAY;
    /** The colour of the axis labels. */
    public int i = Color.LTGRAY;
    /** The colour of the x labels. */
    public int g0 = Color.LTGRAY;
    /** The colours of the y labels, per scale. */
    public final int[] h0 = {Color.LTGRAY};

    /** Margins: top, left, bottom, right, in pixels. */
    public int[] t = {20, 30, 10, 20};
    /** The bar width in pixels (0: from the spacing of the points). */
    public float i0;
    /** The space between bars, as a share of a bar. */
    public double U;
    /** The number of generated x and y labels (the app gives its labels as text instead). */
    public int L = 5, M = 5;
    /** The angle of the x labels, in degrees. */
    public float W;
    /** The text size of the labels. */
    public float l_3 = 10;
    /** The x labels given as text, by x value. */
    public final Map<Double, String> O = new TreeMap<>();
    /** The y labels given as text, by y value. */
    public final Map<Double, String> yTextLabels = new TreeMap<>();
    /** The alignment of the y labels. */
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;

    public double minX = Double.NaN, maxX = Double.NaN, minY = Double.NaN, maxY = Double.NaN;

    /** Sets the start of the x range. */
    public void o(double min, int scale) {
        // The scale is ignored, so one x range serves every scale, unlike AChartEngine, which
        // keeps a separate range per scale.
        minX = min;
    }

    /** Sets the end of the x range. */
    public void n(double max, int scale) {
        maxX = max;
    }

    /** Sets the end of the y range. */
    public void p(double max, int scale) {
        maxY = max;
    }

    /** Adds an x label given as text. */
    public synchronized void e(double x, String text) {
        O.put(x, text);
    }

    /** Adds a y label given as text. */
    public synchronized void f(double y, String text) {
        yTextLabels.put(y, text);
    }

    /** Sets the alignment of the y labels. */
    public void r(Paint.Align align) {
        yLabelsAlign = align;
    }
}
