/*
 * Writes a GPS fix and a Wi-Fi description onto an existing network access point record. The steps
 * run as open, update through the DAO, then close.
 */
package app.di;

import app.prefs.EventSink;
import app.prefs.GeoPoint;
import app.logging.LoggerProvider;
import f.g.q.j.database.QuotaStore;
import app.agent.db.mapping.NetworkAccessPointDao;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Saves a GPS fix against a network access point row. The provider must be both a DbOperations and a
 * NetworkAccessPointDao, or the casts throw.
 */
public abstract class BaseGpsLocationListener implements EventSink {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseGpsLocationListener.class.getName());

    @Override
    public void recordEvent(GeoPoint location, long networkAccessPointId, String wifiInfoString, QuotaStore provider) {
        log.warn("onNewGpsLocation - networkAccessPointId={}, latitude={}, longitude={}, wifiInfo={}", networkAccessPointId, location.latitude, location.longitude, wifiInfoString);
        try {
            provider.open();
            NetworkAccessPointDao dao = (NetworkAccessPointDao) provider;
            dao.updateGpsLocation(networkAccessPointId, location.latitude, location.longitude, wifiInfoString);
        } catch (SQLException e) {
            log.error("onNewGpsLocation - Error updating networkAccessPointId={}", networkAccessPointId, e);
        } finally {
            // The close runs in finally, so it happens after both a successful update and a caught
            // SQLException.
            provider.close();
        }
    }

}
