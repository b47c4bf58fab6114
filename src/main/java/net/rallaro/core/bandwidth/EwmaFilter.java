package net.rallaro.core.bandwidth;

/**
 * Exponentially weighted moving average: each sample moves the estimate by {@code alpha * weight}
 * of its distance from it; the first sample sets the estimate.
 */
public class EwmaFilter {
    public final double alpha;
    public double estimate;
    public boolean primed;

    public EwmaFilter(double alpha) {
        this.alpha = alpha;
    }

    public void update(double sample, double weight) {
        if (!primed) {
            estimate = sample;
            primed = true;
            return;
        }
        // Capped at 1 so a heavy sample lands on its value at most, never past it; e.g. alpha
        // 0.25, weight 2, estimate 100, sample 200 gives 150.
        double a = Math.min(1.0, alpha * weight);
        estimate += a * (sample - estimate);
    }
}
