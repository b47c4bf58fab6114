package app.prefs;

/**
 * Byte counters; totalA and totalB each sum two of them with the overhead and total counters.
 */
public class DataUsageCounters {

  /**
   * Boxed counters start at zero; a field set to null makes the totals throw on unboxing.
   */
  public Long rxBytesA = 0L;
  public Long rxBytesB = 0L;
  public Long txBytesA = 0L;
  public Long txBytesB = 0L;
  public Long rxBytesC = 0L;
  public Long rxBytesD = 0L;
  public Long overheadBytes = 0L;
  public Long totalBytes = 0L;

  public Long totalA() {
    // Example: total 100, overhead 10, txA 5, txB 5 gives 120.
    return totalBytes + overheadBytes + txBytesA + txBytesB;
  }

  public Long totalB() {
    return totalBytes + overheadBytes + rxBytesC + rxBytesD;
  }
}
