/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.e;

import org.achartengine.model.XYSeries;

/**
 * One data series, AChartEngine's XYSeries under its shortened name: points (x, y) in insertion
 * order, with a title and its largest y value.
 */
public class d_2 extends XYSeries {

    /** The series title. */
    public String e;
    /** The largest y value (Double.MIN_VALUE while empty, as the library reports it). */
    public double j = Double.MIN_VALUE;

    public d_2(String title) {
        super(title);
        this.e = title;
    }

    /** Adds a point at the end. */
    public synchronized void a(double x, double y) {
        add(x, y);
        updateMax();
    }

    /** Inserts a point at the index. */
    public synchronized void b(int index, double x, double y) {
        add(index, x, y);
        updateMax();
    }

    /** Removes the point at the index. */
    public synchronized void i(int index) {
        remove(index);
        updateMax();
    }

    /** The number of points. */
    public synchronized int d() {
        return getItemCount();
    }

    /** The x value of the point at the index. */
    public synchronized double f(int index) {
        return getX(index);
    }

    /** The y value of the point at the index. */
    public synchronized double g(int index) {
        return getY(index);
    }

    private void updateMax() {
        j = Double.MIN_VALUE;
        for (int k = 0; k < getItemCount(); k++) {
            if (getY(k) > j) {
                j = getY(k);
            }
        }
    }
}
