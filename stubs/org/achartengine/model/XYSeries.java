/*
 * Stand-in for AChartEngine's XYSeries (org.achartengine:achartengine, not served by Maven Central):
 * a titled list of (x, y) points, with only the members the app calls.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYSeries implements Serializable {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds the point at the end. */
    public synchronized void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    /** Inserts the point at {@code index}. */
    public synchronized void add(int index, double x, double y) {
        points.add(index, new double[] {x, y});
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public synchronized int getItemCount() {
        return points.size();
    }
}
