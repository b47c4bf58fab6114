/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.e;

import java.util.ArrayList;
import java.util.List;

/** One data series: points (x, y) in insertion order, with a title and its largest y value. */
public class d_2 {

    /** The series title. */
    public String e;
    /** The largest y value (Double.MIN_VALUE while empty, as the library reports it). */
    public double j = Double.MIN_VALUE;

    private final List<double[]> points = new ArrayList<>();

    public d_2(String title) {
        this.e = title;
    }

    /** Adds a point at the end. */
    public synchronized void a(double x, double y) {
        points.add(new double[]{x, y});
        updateMax();
    }

    /** Inserts a point at the index. */
    public synchronized void b(int index, double x, double y) {
        points.add(index, new double[]{x, y});
        updateMax();
    }

    /** Removes the point at the index. */
    public synchronized void i(int index) {
        points.remove(index);
        updateMax();
    }

    /** The number of points. */
    public synchronized int d() {
        return points.size();
    }

    /** The x value of the point at the index. */
    public synchronized double f(int index) {
        return points.get(index)[0];
    }

    /** The y value of the point at the index. */
    public synchronized double g(int index) {
        return points.get(index)[1];
    }

    private void updateMax() {
        j = Double.MIN_VALUE;
        for (double[] p : points) {
            if (p[1] > j) {
                j = p[1];
            }
        }
    }
}
