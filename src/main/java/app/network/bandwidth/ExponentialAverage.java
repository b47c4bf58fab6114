/*
 * Keeps a running exponential average; during a warm-up of ceil(1/alpha) samples it reweights
 * early values so they blend like a cumulative mean, and average reads -1 until the first update.
 */
package app.network.bandwidth;

public class ExponentialAverage {

  public final double alpha;
  public final int warmupCount;
  public double average = -1;
  public int sampleCount;

  public ExponentialAverage(double alpha) {
    this.alpha = alpha;
    this.warmupCount = (alpha == 0.0) ? Integer.MAX_VALUE :
            (int) Math.ceil(1.0 / alpha);
  }

  public void update(double value, double weight) {
    double a = this.alpha * weight;
    double remainder = 1.0 - a;
    if (this.sampleCount > this.warmupCount) {
      this.average = a * value + remainder * this.average;
    } else {
      if (this.sampleCount > 0) {
        // With alpha 0.05 and one prior sample, remainder becomes 0.95 * 1/2 = 0.475, so the new
        // value weighs 0.525.
        remainder *= this.sampleCount / (1.0 + this.sampleCount);
        a = 1.0 - remainder;
        this.average = a * value + remainder * this.average;
      } else {
        this.average = value;
      }
      this.sampleCount = (this.sampleCount + 1);
    }
  }

  public void reset() {
    average = -1;
    sampleCount = 0;
  }
}
