/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which Maven Central does not
 * serve, under the shortened names that the chart code uses (l.a.d = chart, l.a.e = model,
 * l.a.f = renderer). Only the members the app calls; it draws bar charts on a canvas.
 */
package l.a.f;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;

/** How one series is drawn. */
public class b {
    /** The series colour. */
    public int e = Color.BLUE;
    /** Whether each point's value is written on the chart. */
    public boolean f;
    /** The text size of the written values. */
    public float g = 10;
    /** The alignment of the written values. */
    public Paint.Align h = Paint.Align.CENTER;
    /** The space between a bar and its written value. */
    public float i = 5;
    /** The format of the written values (null: the plain number). */
    public NumberFormat k;
}
