/*
 * Uses the same warm-up weighting as its parent but blends logarithms, so the result is a weighted
 * geometric mean.
 */
package app.network.bandwidth;

public class LogExponentialAverage extends ExponentialAverage {

  public LogExponentialAverage(double alpha) {
    super(alpha);
  }

  @Override
  public void update(double value, double weight) {
    // A zero first sample is skipped, since it would become the average and its logarithm is
    // negative infinity.
    if ((this.sampleCount == 0) && (value == 0.0)) {
      return;
    }
    double a = this.alpha * weight;
    double remainder = 1.0 - a;
    if (this.sampleCount > this.warmupCount) {
      this.average = Math.exp(a * Math.log(value) + remainder * Math.log(this.average));
    } else if (this.sampleCount > 0) {
      remainder *= this.sampleCount / (1.0 + this.sampleCount);
      a = 1.0 - remainder;
      this.average = Math.exp(a * Math.log(value) + remainder * Math.log(this.average));
    } else {
      this.average = value;
    }
    this.sampleCount += 1;
  }
}
