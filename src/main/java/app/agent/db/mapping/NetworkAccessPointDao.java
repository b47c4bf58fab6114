package app.agent.db.mapping;

import app.cache.stats2.LabelledScore;

import java.sql.SQLException;

/**
 * The network_access_point table (app.stats.schema.NetworkAccessPointTable): the access points the
 * app has seen, their GPS position and whether they were posted to the management console.
 */
public interface NetworkAccessPointDao {
    /** The stored access point of the BSSID and SSID, added (not yet posted) when it is new. */
    LabelledScore findOrCreateAccessPoint(String bssid, String ssid, String wifiInfo) throws SQLException;

    /**
     * Writes the position and Wi-Fi details onto the row whose id is networkAccessPointId.
     */
    void updateGpsLocation(long networkAccessPointId, double latitude, double longitude, String wifiInfo)
            throws SQLException;

    /** Marks every access point as not yet posted, so they are all sent again. */
    void clearPostedToMmc() throws SQLException;
}
