/*
 * Builds the product manager on the ProductManagerFactory base. It passes the Context's package
 * name as the first argument and every other collaborator unchanged. setActivity then hands the
 * current Activity to the billing backend, which works only when the inherited
 * billingProviderFactory is an AndroidBillingProvider.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import app.billing2.AndroidBillingProvider;
import app.cache.usage.SettingsReader;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import agent.license.ProductManagerFactory;
import app.billing.fetch.LicenseOperations;
import agent.license.message.LicenseMessageFactory;
import app.prefs.PrefDefaults;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class PlayBillingProvider extends ProductManagerFactory {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(PlayBillingProvider.class.getSimpleName());

    public PlayBillingProvider(Context context, ClientInfo clientInfo, LicenseOperations billingProviderFactory,
                               DaoProvider daoProvider, PreferencesApi pref, SettingsReader settingsReader,
                               LicenseMessageFactory licenseMessageFactory, PrefDefaults prefDefaults) {
        super(context.getPackageName(), clientInfo, billingProviderFactory, daoProvider, pref, settingsReader, licenseMessageFactory, prefDefaults);
    }

    /**
     * Stores the activity directly on the AndroidBillingProvider's activity field. For any other
     * backend the activity is dropped and only an error is logged.
     */
    public void setActivity(Activity activity) {
        if (billingProviderFactory instanceof AndroidBillingProvider) {
            AndroidBillingProvider ap = (AndroidBillingProvider) billingProviderFactory;
            ap.activity = activity;
        } else {
            log.error("billingProviderFactory not Android");
        }
    }
}
