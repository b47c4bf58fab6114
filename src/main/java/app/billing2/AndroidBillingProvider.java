/*
 * Builds and starts a billing provider for a requested ProductBillingMethod. createBillingProvider
 * checks the method against the global config and throws WrappedException if it is not supported.
 * Only GOOGLE_PLAY_STORE yields a provider: a GooglePlayBillingProvider built from this object's
 * context, the inherited configuration, data source, preferences and billing context, and a
 * message client created with the ads flag. The caller must set activity first, because it is
 * copied onto the new provider, which runs executeRequest(null) before it is returned.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.billing.fetch.BaseLicenseManager;
import app.billing.fetch.LicenseManager;
import agent.license.message.LicenseMessageFactory;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.cache.manager.ProxyStateListener;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.cache.error.WrappedException;
import app.cache.usage.SettingsReader;

import java.util.Arrays;

public class AndroidBillingProvider extends BaseLicenseManager {
	/**
	 * Copied into the provider once per createBillingProvider call, so reassigning it later does
	 * not reach providers already built.
	 */
	public Activity activity;
	public final Context context;
	public final ProxyStateListener preferences3;
	public final SettingsReader configStore;

	public AndroidBillingProvider(Context context, ClientInfo info, DaoProvider dataSource,
	                              PreferencesApi preferences, LicenseMessageFactory mmcClient, ProxyStateListener preferences2,
	                              SettingsReader configStore, SecurityMode securityMode){
		super(info, dataSource, preferences, mmcClient, securityMode);
		this.context = context;
		this.preferences3 = preferences2;
		this.configStore =configStore;
	}

	public LicenseManager createBillingProvider(ProductBillingMethod method, boolean doNotShowAds) throws WrappedException {
		boolean methodIsSupported = false;
		GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
		// When the supported-methods map is null, an empty array is logged instead, so this debug
		// line does not throw.
		logger.debug("Billing methods supported: {}", Arrays.toString(globalConfig.getSupportedBillingMethods() != null ? globalConfig.getSupportedBillingMethods().values().toArray() : new String[0]));
		methodIsSupported = globalConfig.isBillingProviderSupported(method);

		if(!methodIsSupported){
			logger.warn("Billing method {} not supported!", method);
		}

		BaseBillingProvider provider = null;

		if(!methodIsSupported){
			throw new WrappedException("base AndroidBP unsupported method: " + method);
		}

		switch(method){
			case GOOGLE_PLAY_STORE:
				logger.debug("getBillingProvider: GOOGLE_PLAY_STORE");
				provider = new GooglePlayBillingProvider(context, configuration, dataSource, preferences,
						mmcClient.createClient(doNotShowAds), billingContext, preferences3);
				break;

			default:
				logger.warn("getBillingProvider: unsupported {}", method);
				throw new WrappedException("base AndroidBP unsupported method: {}" + method);
		}

		provider.activity = activity;
		try {
			// Looper.prepare throws if this thread already has a Looper, so the empty catch lets a
			// second call on the same thread go on to executeRequest.
			Looper.prepare();
		}catch (Exception e) {}

		provider.executeRequest(null);
		return provider;
	}
}
