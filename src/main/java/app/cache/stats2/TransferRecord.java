/*
 * Plain mutable record of one transfer's URL, method, status, byte counts and duration.
 */
package app.cache.stats2;

public class TransferRecord {
    public String url;
    public String method;
    public int status;
    public long bytesSent;
    public long bytesReceived;
    public long durationMillis;
}
