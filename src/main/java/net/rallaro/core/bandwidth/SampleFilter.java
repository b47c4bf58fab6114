package net.rallaro.core.bandwidth;

/**
 * Geometric moving average: the moving average is kept over the logarithm of the samples, so a
 * single large sample weighs less than in an arithmetic average. Samples below 1 count as 1.
 */
public class SampleFilter {
    public final double alpha;
    public double estimate;
    public double logEstimate;
    public boolean primed;

    public SampleFilter(double alpha) {
        this.alpha = alpha;
    }

    public void update(double sample, double weight) {
        // The floor of 1 keeps the log at 0 or above, away from -Infinity or NaN for 0 or negative
        // samples.
        double logSample = Math.log(Math.max(sample, 1.0));
        if (!primed) {
            logEstimate = logSample;
            primed = true;
        } else {
            double a = Math.min(1.0, alpha * weight);
            logEstimate += a * (logSample - logEstimate);
        }
        // E.g. logs of 100 and 10000 averaged with a = 0.5 give exp of their mean, 1000.
        estimate = Math.exp(logEstimate);
    }
}
