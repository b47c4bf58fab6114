/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.d;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A bar chart: the bars of each series, the written values, the axes and the labels. */
public class b {

    /** Bars side by side (DEFAULT) or drawn over each other (STACKED). */
    public enum a { DEFAULT, STACKED }

    /** The series. */
    public final l.a.e.c e;
    /** How the chart is drawn. */
    public final l.a.f.c f_4;
    /** The bar layout. */
    public final a m;

    public b(l.a.e.c dataset, l.a.f.c renderer, a type) {
        this.e = dataset;
        this.f_4 = renderer;
        this.m = type;
    }

    /** Draws the whole chart into the rectangle. */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        // The legend, the chart title and generated labels are never drawn here, whatever the
        // renderer's flags say, unlike AChartEngine, which draws them when the renderer shows
        // them.
        l.a.f.c r = f_4;
        paint.setAntiAlias(true);
        paint.setTextSize(r.l_3);
        if (r.V != 0) {
            paint.setColor(r.V);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int left = x + r.t[1];
        int top = y + r.t[0];
        int right = x + width - r.t[3];
        int bottom = y + height - r.t[2];
        if (right <= left || bottom <= top) {
            return;
        }

        List<l.a.e.d_2> seriesList;
        synchronized (e) {
            seriesList = new ArrayList<>(e.e);
        }
        double minX = r.minX, maxX = r.maxX, minY = Double.isNaN(r.minY) ? 0 : r.minY, maxY = r.maxY;
        if (Double.isNaN(minX) || Double.isNaN(maxX) || Double.isNaN(maxY)) {
            double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE, dataMaxY = 0;
            for (l.a.e.d_2 series : seriesList) {
                for (int k = 0; k < series.d(); k++) {
                    dataMinX = Math.min(dataMinX, series.f(k));
                    dataMaxX = Math.max(dataMaxX, series.f(k));
                }
                dataMaxY = Math.max(dataMaxY, series.j);
            }
            if (Double.isNaN(minX)) minX = dataMinX == Double.MAX_VALUE ? 0 : dataMinX - 1;
            if (Double.isNaN(maxX)) maxX = dataMaxX == -Double.MAX_VALUE ? 1 : dataMaxX + 1;
            if (Double.isNaN(maxY)) maxY = dataMaxY;
        }
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        double xPixelsPerUnit = (right - left) / (maxX - minX);
        double yPixelsPerUnit = (bottom - top) / (maxY - minY);

        // y labels and their grid lines
        paint.setTextAlign(r.yLabelsAlign);
        synchronized (r) {
            for (Map.Entry<Double, String> label : r.yTextLabels.entrySet()) {
                float labelY = (float) (bottom - (label.getKey() - minY) * yPixelsPerUnit);
                paint.setColor(r.h0[0]);
                canvas.drawText(label.getValue(), left - 4, labelY + r.l_3 / 3, paint);
                if (r.q) {
                    paint.setColor(r.Z);
                    canvas.drawLine(left, labelY, right, labelY, paint);
                }
            }
        }

        // bars and their values
        int seriesCount = seriesList.size();
        for (int i = 0; i < seriesCount; i++) {
            l.a.e.d_2 series = seriesList.get(i);
            // Renderers repeat when there are fewer than series, and a default one serves when
            // there are none; AChartEngine takes the renderer at the series' own index, with no
            // such fallback.
            l.a.f.b seriesRenderer = r.r.isEmpty() ? new l.a.f.b() : r.r.get(i % r.r.size());
            List<Float> points = new ArrayList<>();
            for (int k = 0; k < series.d(); k++) {
                points.add((float) (left + (series.f(k) - minX) * xPixelsPerUnit));
                points.add((float) (bottom - (series.g(k) - minY) * yPixelsPerUnit));
            }
            float halfDiffX = D(points, points.size(), seriesCount);
            paint.setColor(seriesRenderer.e);
            paint.setStyle(Paint.Style.FILL);
            for (int k = 0; k < points.size(); k += 2) {
                if (m(series.g(k / 2))) {
                    continue;
                }
                float barX = points.get(k);
                float startX = m == a.DEFAULT ? barX - seriesCount * halfDiffX + i * 2 * halfDiffX : barX - halfDiffX;
                canvas.drawRect(startX, Math.min(points.get(k + 1), bottom), startX + 2 * halfDiffX,
                        Math.max(points.get(k + 1), bottom), paint);
            }
            if (seriesRenderer.f) {
                paint.setTextAlign(seriesRenderer.h);
                paint.setTextSize(seriesRenderer.g);
                p(canvas, series, seriesRenderer, paint, points, i, 0);
                paint.setTextSize(r.l_3);
            }
        }

        // axes
        if (r.h) {
            paint.setColor(r.f);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        // x labels
        Double[] xLabels;
        synchronized (r) {
            xLabels = r.O.keySet().toArray(new Double[0]);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        t(xLabels, canvas, paint, true, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }

    /** Writes each point's value over its bar. */
    public void p(Canvas canvas, l.a.e.d_2 series, l.a.f.b seriesRenderer, Paint paint, List<Float> points,
            int seriesIndex, int startIndex) {
        for (int i = 0; i < points.size(); i += 2) {
            double value = series.g(startIndex + i / 2);
            if (!m(value)) {
                s(canvas, j(seriesRenderer.k, value), points.get(i), points.get(i + 1) - seriesRenderer.i, paint, 0);
            }
        }
    }

    /** Writes the x labels given as text at their x values. */
    public void t(Double[] xTextLabelLocations, Canvas canvas, Paint paint, boolean showLabels, int left, int top,
            int bottom, double xPixelsPerUnit, double minX, double maxX) {
        if (!showLabels) {
            return;
        }
        paint.setColor(f_4.g0);
        for (Double location : xTextLabelLocations) {
            if (minX <= location && location <= maxX) {
                float x = (float) (left + (location - minX) * xPixelsPerUnit);
                String text;
                synchronized (f_4) {
                    text = f_4.O.get(location);
                }
                s(canvas, text, x, bottom + f_4.l_3 * 4 / 3, paint, f_4.W);
                if (f_4.g) {
                    paint.setColor(f_4.Z);
                    canvas.drawLine(x, bottom, x, top, paint);
                    paint.setColor(f_4.g0);
                }
            }
        }
    }

    /** Half the width of one bar: the set bar width, else the space between points shared by the series. */
    public float D(List<Float> points, int length, int seriesNr) {
        if (f_4.i0 > 0) {
            return f_4.i0 / 2;
        }
        float diff = length > 2 ? (points.get(length - 2) - points.get(0)) / (length / 2 - 1) : 20;
        float half = (float) (diff / (2 * (1 + f_4.U)));
        return m == a.DEFAULT ? half / Math.max(1, seriesNr) : half;
    }

    /** Whether the value marks a missing point. */
    public boolean m(double value) {
        return value == Double.MAX_VALUE || Double.isNaN(value);
    }

    /** The value as text, in the format if there is one. */
    public String j(NumberFormat format, double value) {
        if (format != null) {
            return format.format(value);
        }
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Writes the text at the point, turned by the angle. */
    public void s(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (text == null) {
            return;
        }
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, x, y);
            canvas.drawText(text, x, y, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y, paint);
        }
    }
}
