/*
 * Computes evenly spaced tick values between two bounds for an axis. The step is rounded to 1, 2,
 * 5 or 10 times a power of ten, and the end ticks are pulled inward to multiples of that step.
 * Each tick goes through the shared static formatter, capped at five fraction digits.
 */
package app.chart;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AxisTicks {
    public static final NumberFormat formatter = NumberFormat.getNumberInstance();

    public static List<Double> computeTicks(double first, double last, int maxIntervals) {
        final List<Double> ticks = new ArrayList<Double>();
        final double[] range;
        double start, stop, step, mag, mant;

        if (maxIntervals <= 0) {
            return ticks;
        }

        formatter.setMaximumFractionDigits(5);

        // When the bounds are nearly equal the step is 0, so n below is (0/0), a NaN that casts to
        // 0, and a single tick at first is returned.
        if (Math.abs(first - last) < .0000001f) {
            range = new double[]{first, first, 0};
        } else {
            boolean inverted = false;
            if (first > last) {
                inverted = true;
                final double temp = last;
                last = first;
                first = temp;
            }

            // Example: 0 to 7 with 5 intervals gives step 1.4, mag 0 and mant 1.4, which becomes
            // 2, giving ticks 0, 2, 4, 6. A mant of exactly 1 is kept.
            step = Math.abs(first - last) / maxIntervals;
            mag = (int) Math.floor(Math.log10(step));
            mant = step * Math.pow(10, -mag);

            // round the step to 1, 2, 5 or 10 times a power of ten
            if (mant > 5d) {
                mant = 10;
            } else if (mant > 2) {
                mant = 5;
            } else if (mant > 1) {
                mant = 2;
            }

            step = mant * Math.pow(10, mag);
            start = step * Math.ceil(first / step);
            stop = step * Math.floor(last / step);

            // Swapped bounds are restored by running from stop down to start with a negative step,
            // so the ticks come out descending.
            if (inverted) {
                range = new double[]{stop, start, -1.0d * step};
            } else {
                range = new double[]{start, stop, step};
            }
        }

        final int n = (int) ((range[1] - range[0]) / range[2]);

        for (int i = 0; i < n + 1; i++) {
            double val = (i * range[2]) + range[0];

            try {
                // Formatting and then parsing rounds the value to five fraction digits, which
                // trims floating-point residue such as 0.30000000000000004.
                val = formatter.parse(formatter.format(val)).doubleValue();
            } catch (final ParseException ignored) {

            }

            ticks.add(val);
        }

        return ticks;
    }
}
