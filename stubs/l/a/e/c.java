/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.e;

import java.util.ArrayList;
import java.util.List;

/** The series shown together in one chart. */
public class c {

    /** The series, in drawing order. */
    public final List<d_2> e = new ArrayList<>();

    /** Adds a series. */
    public synchronized void a(d_2 series) {
        e.add(series);
    }

    /** The number of series. */
    public synchronized int c() {
        return e.size();
    }
}
