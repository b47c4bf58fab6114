/*
 * Records licenses in a preference string set so that later runs can tell which ones need a
 * resubscribe. Each license maps to a key from licenseKey; needsResubscribe looks that key up in
 * the stored set, and scheduleResubscribe writes back a copy that includes it.
 */
package agent.license;

import app.license.License;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Marks licenses so they can be easily checked in subsequent app runs.
 */
public class ResubscribeTracker {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ResubscribeTracker.class.getSimpleName());

    public final PreferencesApi settings;

    public ResubscribeTracker(PreferencesApi settings) {
        this.settings = settings;
    }

    public boolean needsResubscribe(License license) {
        Set<String> list = settings.getStringSet(PrefKey.LICENSES_TO_RESUBSCRIBE);
        // When no set is stored, no license counts as needing a resubscribe.
        return list != null && list.contains(licenseKey(license));
    }

    public final String licenseKey(License license) {
        // Both parts are lower-cased and joined with no separator, so productId "App" and
        // licenseId "L1" give "appl1" and matching ignores case.
        return license.productId.toLowerCase() + license.licenseId.toLowerCase();
    }

    public void scheduleResubscribe(License licenseToBill) {
        if(!needsResubscribe(licenseToBill)) {
            // A new set is built and stored in place of changing the set that getStringSet
            // returned; a license that is already marked is skipped, so each key appears once.
            Set<String> listCopy = new HashSet<>();
            listCopy.addAll(settings.getStringSet(PrefKey.LICENSES_TO_RESUBSCRIBE));
            listCopy.add(licenseKey(licenseToBill));
            settings.setStringSet(PrefKey.LICENSES_TO_RESUBSCRIBE, listCopy);
            logger.warn("Will resubscribe {}", licenseToBill.licenseId);
        }
    }
}
