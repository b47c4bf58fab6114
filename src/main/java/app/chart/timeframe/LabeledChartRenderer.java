package app.chart.timeframe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import l.a.d.b;

/**
 * Chart renderer for rendering labels in chart
 */
public class LabeledChartRenderer extends b {

	public boolean verticalLabels = false;
	public boolean showYGrid = true;
	public int labelColor = Color.BLACK;
	
	/**
	 * Constructor for chart renderer.
	 */
	public LabeledChartRenderer(l.a.e.c dataSets, l.a.f.c mainRenderer,
			b.a barChartType) {
		super(dataSets, mainRenderer, barChartType);
	}
	
	@Override
	public void p(Canvas canvas, l.a.e.d_2 series, l.a.f.b seriesRenderer,
			Paint paint, List<Float> points, int seriesIndex, int startIndex) {

		// Points alternate x and y, so the loop steps by 2 and the value index is i / 2.
		int len = e.c();
		int valueCount = points.size();
		int length = valueCount;
		
		float barWidth = D(points, valueCount, len);
		
		for (int i = 0; i < length; i += 2) {//skip Y values.

			double value = series.g((int) (startIndex + i / 2));
			if(m(value))
				continue;
			
			float x = points.get(i).floatValue();
			
			if(m == b.a.DEFAULT) {
				// Only the DEFAULT bar type offsets x per series; stacked bars share one x
				// position.
				x = x + (float) ((seriesIndex * 2 * barWidth) - (len - 1.5f) * barWidth);
			}
			
			// Paint label
			String label = j(seriesRenderer.k, value);
			
			//pad text with space to avoid clipping
			label = label.length() < 3 ? app.util.FormatHelper.concat(verticalLabels ? "    " :"", label) : 
				app.util.FormatHelper.concat(verticalLabels ? "        " :"", label);
			
			paint.setColor(labelColor);
			
			if(value >= 0) {
				// Labels of non-negative values sit above the bar top; negative ones go below it.
				s(canvas, label, x, points.get(i + 1) - seriesRenderer.i, paint, verticalLabels ? -90f: 0f);
			} else {
				s(canvas, label, x, 
					points.get(i + 1) + seriesRenderer.g + seriesRenderer.i - 3, paint, verticalLabels ? -90f: 0f);
			}
		}		
	}
	
	
	/**
	 * Draws the x text labels; vertical grid lines are drawn only when the
	 * renderer's grid is on and showYGrid is off.
	 */
	@Override
	public void t(Double[] xPixelsPres, Canvas canvas, Paint paint, boolean showLabels,
			int left, int top, int bottom, 
			double curScale, double minX, double maxX) {
		
		l.a.f.c r = f_4;
		// Vertical grid lines are drawn only when the y-grid option is off, so the two grids are
		// never drawn together.
		boolean drawGrid = r.q && !this.showYGrid;
		if(showLabels) {
			paint.setColor(r.g0);
			for (Double pv : xPixelsPres) {
				if (minX <= pv && pv <= maxX) {
					float x = (float) (left + (pv - minX) * curScale);
					paint.setColor(f_4.g0);
					float y = bottom;
					// draw the base line to help distinguish the gray background for lower part
					// of the renderer
					canvas.drawLine(x, y, x, f_4.l_3 / 3.0F + y, paint);

					String text;
					synchronized (f_4) {
						// Label text is looked up by the exact x value set earlier with e(i, ...),
						// so a position with no entry yields null.
						text = f_4.O.get(pv);
					}
					s(canvas, text, x, f_4.l_3 * 4.0F / 3.0F + y,
						paint, f_4.W);
					
					if(drawGrid) {
						paint.setColor(f_4.Z);
						canvas.drawLine(x, y, x, top, paint);
					}
				}
			}
		}
	}
}
