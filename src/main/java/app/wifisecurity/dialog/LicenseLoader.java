/*
 * RxJava source that emits license lists for the settings screen: first from the local database,
 * then from the server only when local data is missing or a reload is forced. A subscriber can
 * receive zero, one or two lists before completion. It also fills settings.productLicense from
 * stored licenses while that field is still null.
 */
package app.wifisecurity.dialog;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.license.License;
import app.prefs.SecurityMode;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

public class LicenseLoader implements ObservableOnSubscribe<List<License>> {
    public final SecureWifiSettings settings;

    public LicenseLoader(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void subscribe(ObservableEmitter<List<License>> e) throws Exception {
        try {
            // This only runs while productLicense is unset; a null or empty stored list leaves it
            // null.
            if (this.settings.productLicense == null) {
                List<License> stored = this.settings.licenseRepository.getLicensesForProducts();
                this.settings.productLicense = stored != null && !stored.isEmpty() ? stored.get(0) : null;
            }

            SecureWifiSettings.LOG.warn("loading from db");
            List<License> licensesFromDb = this.settings.loadLicensesFromDb();
            // An empty list is still emitted here; only a null result is skipped.
            if (licensesFromDb != null) {
                SecureWifiSettings.LOG.warn("licenses from db: {}", licensesFromDb.size());
                e.onNext(licensesFromDb);
            }

            // For example, 3 licenses from the database with forceServerReload false skip the
            // server; an empty or null database result makes it query the server and emit that
            // list too.
            if (licensesFromDb != null && !licensesFromDb.isEmpty() && !this.settings.forceServerReload) {
                SecureWifiSettings.LOG.warn(
                        "licenseLoaderObservable - lastActivityTransition={} do not load from server", this.settings.lastActivityTransition);
            } else {
                SecureWifiSettings.LOG.debug("licenseLoaderObservable - lastActivityTransition={}, loading from server",
                        this.settings.lastActivityTransition);
                List<License> licensesFromServer =
                        SecureWifiSettings.loadLicensesFromServer(this.settings);
                if (licensesFromServer != null) {
                    SecureWifiSettings.LOG.warn("licenseLoaderObservable - licenses from server: {}",
                            licensesFromServer.size());
                    e.onNext(licensesFromServer);
                }
            }

            SecureWifiSettings.LOG.debug("licenseLoaderObservable - e.onComplete()");
            // completes the emitter unless it has already been disposed
            if (!e.isDisposed()) {
                e.onComplete();
            }
        } catch (Exception ex) {
            // Any exception from the repository, database or server ends the stream here, so
            // onError is delivered in place of onComplete and later emissions never happen.
            e.onError(ex);
        }
    }
}
