/*
 * Turns transfer samples into bandwidth averages: each record call feeds a per-connection-type
 * average, timed from the previous sample of that type, and an overall average, timed from the
 * transfer's own duration. Wi-Fi uses a log-space average, while cellular and overall use a plain
 * one, and record, addBandwidth and getOverallSpeed share the instance lock.
 */
package app.network.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.usage.CacheService2;
import app.cache.usage.SpeedTier;
import app.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class ConnectionClassManager extends BandwidthEstimatorBase {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionClassManager.class.getSimpleName());
  public final CacheService2 config;

  /**
   * These stay zero until the first sample of each type, so that first sample only sets the time
   * and is not averaged.
   */
  public long lastCellularSampleTime, lastWifiSampleTime;

  public ExponentialAverage overallBandwidth = new ExponentialAverage(0.05);
  public ExponentialAverage wifiBandwidth = new LogExponentialAverage(0.03);
  public ExponentialAverage cellularBandwidth = new ExponentialAverage(0.05);

  public AtomicReference<SpeedTier> currentState = new AtomicReference<SpeedTier>(SpeedTier.UNKNOWN);

  public ConnectionClassManager(CacheService2 config) {
    super();
    new ArrayList<>();
    this.config = config;
  }

  @Override
  public void reset() {
    if (overallBandwidth != null) {
      overallBandwidth.reset();
    }
    if (wifiBandwidth != null) {
      wifiBandwidth.reset();
    }
    if (cellularBandwidth != null) {
      cellularBandwidth.reset();
    }
    currentState.set(SpeedTier.UNKNOWN);
  }

  @Override
  public synchronized void record(long b, long start, long end, double bandwidthLowerBound, ConnectionType connectionType) {
    addBandwidth(b, end - start, bandwidthLowerBound, connectionType);
  }

  @Override
  public double getAverageSpeed(final ConnectionType connectionType) {
    switch (connectionType) {
      case WIFI:
        return wifiBandwidth != null ? wifiBandwidth.average : -1.0;
      case CELLULAR:
        return cellularBandwidth != null ? cellularBandwidth.average : -1.0;
      default:
        return -1.0;
    }
  }

  @Override
  public synchronized double getOverallSpeed() {
    return overallBandwidth == null ? -1.0 : overallBandwidth.average;
  }

  /**
   * Bytes over milliseconds times 8 is kilobits per second, so 125000 bytes in 1000 ms gives 1000.
   * The per-type average is updated first, even when the overall sample is then dropped for a zero
   * duration, a zero lower bound, or a rate below that bound.
   */
  public synchronized void addBandwidth(long b, long ms, double bandwidthLowerBound, ConnectionType connectionType) {
    updateAggregate(b, bandwidthLowerBound, connectionType);
    if (ms == 0 || bandwidthLowerBound == 0) {
      return;
    }
    double bandwidth = b * 1.0 / ms * 8;
    if (bandwidth < bandwidthLowerBound) {
      return;
    }
    double oldAverage = overallBandwidth.average;
    overallBandwidth.update(bandwidth, 1.0);
    double newAverage = overallBandwidth.average;
    if (logger.isDebugEnabled()) {
      logger.debug("addBandwidth: b {} ms {} bw {} oldAvg {} newAvg {} connectionType={}", b, ms, bandwidth, oldAverage, newAverage, connectionType);
    }
  }

  /**
   * Measures the gap since the last sample of the same type and treats the bytes as spread over
   * that gap; the stored time moves forward even when the sample is then discarded.
   */
  public final void updateAggregate(long b, double bandwidthLowerBound, ConnectionType connectionType) {
    ExponentialAverage sampling = null;
    long currentTime = System.currentTimeMillis();
    long timeMS = 0;
    if (connectionType == ConnectionType.WIFI) {
      timeMS = lastWifiSampleTime == 0 ? 0 : currentTime - lastWifiSampleTime;
      lastWifiSampleTime = currentTime;
      sampling = wifiBandwidth;
    } else if (connectionType == ConnectionType.CELLULAR) {
      timeMS = lastCellularSampleTime == 0 ? 0 : currentTime - lastCellularSampleTime;
      lastCellularSampleTime = currentTime;
      sampling = cellularBandwidth;
    }
    // With timeMS at zero this gives infinity or NaN rather than an exception, and the check below
    // discards it.
    double bandwidth = b * 1.0 / timeMS * 8;
    // Samples on other connection types, the first sample of a type, and samples with no bytes are
    // not averaged.
    if (sampling == null || timeMS == 0 || bandwidth == 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Disregarding sample, timeInMS={}, bandwidthLowerBound={}, bandwidth={}, connectionType={}", timeMS, bandwidthLowerBound, bandwidth, connectionType);
      }
      return;
    }

    double oldAverage = sampling.average;
    sampling.update(bandwidth, 1.0);
    double newAverage = sampling.average;
    if (logger.isDebugEnabled()) {
      logger.debug("addBandwidth: aggregate: b {} ms {} bw {} oldAvg {} newAvg {}", b, timeMS, bandwidth, oldAverage, newAverage);
    }
  }
}
