/*
 * Synchronises stored licenses and, for licenses billed through this fetcher's billing method,
 * asks a provider through the subclass's queryProvider to confirm them, collecting purchases along
 * the way. getLicenses2 first calls syncLicenses, then queries each matching license when the
 * caller forces it, when an expired license's expiration changed, or when the FORCE_UPDATE_LICENSE
 * preference is set. A successful query stores the current time under SERVICE_PLAN_VERIFY_DATE,
 * and any collected purchases go to a ReportPurchasesTask on the executor. setupMmcLicenses
 * extends the inherited copy step by carrying lastExpirationDate from the second license to the
 * first.
 */
package app.billing.fetch;

import com.velledex.agent.messaging.model.Purchase;

import agent.license.message.LicenseMessageClient;

import app.billing.model.BillingContext;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.license.License;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Subclasses supply only queryProvider; preferences and executor are not declared here and are
 * inherited from LicenseManager.
 */
public abstract class BillingLicenseFetcher extends LicenseManager {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(BillingLicenseFetcher.class.getName());

    public BillingLicenseFetcher(ClientInfo clientInfo, DaoProvider daoProvider, PreferencesApi preferencesApi, LicenseMessageClient licenseMessageClient, SecurityMode securityMode) {
        super(clientInfo, daoProvider, preferencesApi, licenseMessageClient, securityMode);
    }

    // Returns true as soon as one license in the list is not expired.
    public final boolean hasInvalidLicense(List<License> list) {
        // Stops at the first unexpired entry, and an empty list gives false; getLicenses2 uses
        // this to decide whether local licenses can stand in after a provider error.
        for (License isExpired : list) {
            if (!isExpired.isExpired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<License> getLicenses2(String str, boolean z, BillingContext billingContext) {
        String str2 = str;
        boolean z2 = z;
        List<License> syncLicenses = syncLicenses(str2, z2, false);
        if (syncLicenses != null) {
            hasInvalidLicense(syncLicenses);
        }
        // A null sync result is logged with a count of 0.
        log.info("Billing: getLicenses - forceUpdate: {} licenses count: {}", Boolean.valueOf(z), Integer.valueOf(syncLicenses != null ? syncLicenses.size() : 0));
        // When z3 is set, every license of this billing method is queried in the loop below,
        // whatever its expiration state.
        boolean z3 = this.preferences.getBoolean(PrefKey.FORCE_UPDATE_LICENSE);
        // The else branch is reached only when sync returned null and z3 is false, and it returns
        // that null unless UPGRADE_SERVICE_PLAN_FIX is set.
        if (syncLicenses != null || z3) {
            log.warn("getLicenses - forceUpdate: {} licenses count: {}", Boolean.valueOf(z), Integer.valueOf(syncLicenses.size()));
        } else {
            log.warn("Billing: nonQueryable license active or no license available");
            if (!this.preferences.getBoolean(PrefKey.UPGRADE_SERVICE_PLAN_FIX)) {
                return syncLicenses;
            }
        }
        // queryProvider calls fill this list, and it is reported asynchronously after the loop if
        // it is non-empty.
        ArrayList<Purchase> arrayList = new ArrayList<>();
        Iterator<License> it = syncLicenses.iterator();
        // z4 records that at least one query succeeded; z5 is passed to queryProvider as true
        // until the first success, then as false.
        boolean z4 = false;
        boolean z5 = true;
        while (it.hasNext()) {
            License next = it.next();
            // A license is queried only if its billing method matches and either z is set, z3 is
            // set, or it is expired with a positive expiration date that isExpirationChanged
            // reports as changed. Example: with z and z3 false, an expired license with
            // expirationDate 0 is skipped.
            if (next.billingMethod == getBillingMethod() && (z || ((next.isExpired() && next.expirationDate > 0 && isExpirationChanged(next)) || z3))) {
                log.warn("Billing: Querying provider for: {}", next.serviceId);
                try {
                    // A false result makes the whole call return null, so no verify date is stored
                    // and no purchases are reported, even after earlier successes.
                    if (queryProvider(next, arrayList, z5, billingContext)) {
                        log.warn("added to local DB: {}", next.licenseName);
                        z4 = true;
                        z5 = false;
                    } else {
                        log.error("could not update with provider: {}", next);
                        return null;
                    }
                } catch (Exception e) {
                    // On an exception the call returns the local list if any synced license is
                    // still unexpired, and null otherwise; either way the verify date and purchase
                    // report are skipped.
                    if (hasInvalidLicense(syncLicenses)) {
                        log.warn("Error calling provider, using local licenses", e);
                        return syncLicenses;
                    }
                    log.warn("Error calling provider, local licenses expired", e);
                    return null;
                }
            }
        }
        // Stays false when no license matched, so the verify date is left unchanged.
        if (z4) {
            Logger logger = log;
            PreferencesApi preferencesApi2 = this.preferences;
            PrefKey prefKey2 = PrefKey.SERVICE_PLAN_VERIFY_DATE;
            logger.warn("Setting new provider service plan verify date: from {}  to  {}", Long.valueOf(preferencesApi2.getLong(prefKey2)), Long.valueOf(System.currentTimeMillis()));
            this.preferences.setLong(prefKey2, System.currentTimeMillis());
        }
        if (arrayList.size() > 0) {
            Logger logger2 = log;
            logger2.warn("reportPurchases. Size: {}", Integer.valueOf(arrayList.size()));
            // The report runs on the executor, so this method returns without waiting for it.
            executor.execute(new ReportPurchasesTask(this, arrayList));
        }
        return syncLicenses;
    }

    @Override
    public void setupMmcLicenses(License license, License license2, boolean z) {
        // The base copy runs first, and the transfer below writes after it.
        super.setupMmcLicenses(license, license2, z);
        // With zero, nothing is transferred and license keeps the value the base step left.
        if (license2.lastExpirationDate != 0) {
            // A mismatch is only logged, and the transfer still happens.
            if (license2.lastExpirationDate != license.expirationDate) {
                log.warn("lastExp: db mmc expiration date mismatch");
            }
            log.warn("LastExp: transfering for : {} date: {}", license2.serviceId, Long.valueOf(license2.lastExpirationDate));
            license.lastExpirationDate = license2.lastExpirationDate;
        }
    }

    /**
     * Returning false makes getLicenses2 return null, and throwing triggers its local-license
     * fallback; the boolean is true until one query in the current call has succeeded.
     */
    public abstract boolean queryProvider(License license, List<Purchase> list, boolean z, BillingContext billingContext) throws Exception;
}
