/*
 * Interface for recording each transfer's time, bytes and download rate by connection type, and
 * for reading average and overall speeds.
 */
package app.cache.usage;

import com.velledex.agent.messaging.model.ConnectionType;

public interface ConnectionStats {
    void reset();
    void record(
            long timeTakenMillis,
            long bytesDownloaded, long bytesUploaded,
            double bytesPerMillisDownload, ConnectionType connType);

    double getAverageSpeed(ConnectionType connectionType);

    double getOverallSpeed();


}
