/*
 * Shared base for billing providers, built around a dedicated handler thread, a single-thread
 * executor and a ResubscribeTracker. Results are handed to listeners on the handler thread.
 * Purchase requests go to the subclass's launchBillingFlow with the stored activity. Resubscribe
 * checks and records go through the tracker. onStart launches a retry service and supports only
 * the SECURE_WIFI billing context.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;

import app.license.License;
import agent.license.ResubscribeTracker;
import app.billing.fetch.BillingLicenseFetcher;
import app.billing.fetch.BillingResponseResult;
import agent.license.message.LicenseMessageClient;
import app.billing.model.BillingResultListener;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.alerts.ServiceStarter;
import app.cache.manager.ProxyStateListener;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.prefs.Transform;

import java.util.List;
import java.util.concurrent.Executors;

public abstract class BaseBillingProvider extends BillingLicenseFetcher {

	public Activity activity;
	public Context context;
	public Handler handler;

	public final ProxyStateListener preferences2;
	public ResubscribeTracker licenseManager;

	public BaseBillingProvider(Context context, ClientInfo clientInfo, DaoProvider daoProvider,
	                           PreferencesApi preferences, LicenseMessageClient messageProviderClient,
	                           SecurityMode securityMode, ProxyStateListener preferences2){
		super(clientInfo, daoProvider, preferences, messageProviderClient, securityMode);
		this.context = context;

		this.preferences2 = preferences2;
		// Each instance starts its own thread, and the Handler below is bound to that thread's
		// Looper, so every posted listener call runs there instead of on the caller's thread.
		HandlerThread billingThread = new HandlerThread("handler thread");
		billingThread.start();

		this.handler = new Handler(billingThread.getLooper());
		this.executor = Executors.newSingleThreadExecutor();
		// Created after the super call, so it is built from the inherited preferences field.
		this.licenseManager = new ResubscribeTracker(this.preferences);
	}

	public abstract boolean launchBillingFlow(Activity activity, ProductForClient product, License upgradeLicense, String trackerId,
			int productCategoryId, BillingResultListener listener,  long resubscribeBannerFrequency);

	@Override
	public Boolean shouldReportPurchase(License license) {
		return licenseManager.needsResubscribe(license);
	}

	@Override
	public List<License> getLicensesFromServer(String id){
		if(preferences == null){
			// A missing preferences object is only logged, and the call still goes to the
			// superclass.
			logger.warn("moboSharedPref is not set!!!");
		}
		return super.getLicensesFromServer(id);
	}

	@Override
	public void deliverResult(final BillingResultListener listener,
			final BillingResponseResult result, final Transform<Void, List<License>> licenses) {
		// Deliver the result on the billing handler thread.
		if(listener != null) {
			// The licenses Transform is evaluated inside the runnable, so the list is built on the
			// handler thread at delivery time. A null Transform gives the listener a null list,
			// and a null listener means nothing is posted.
			boolean posted = handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLicensesResolved(result, licenses!=null? licenses.func((Void) null) : null);
				}
			});
			if (!posted) {
				// Handler.post returns false when the thread's Looper is quitting, and in that
				// case the listener is never called.
				logger.error("could not post purchase finished message");
			}
		}
	}

	@Override
	public void onStart(){
		Intent i = null;

		// Only the Secure Wi-Fi category has a retry service. Any other category throws, so onStart
		// must not be reached for those categories.
		switch (billingContext){
			case SECURE_WIFI:
				i = new Intent(context, SecureWifiRetryServerIntentService.class);
				break;
			default:
				throw new IllegalStateException("could not find class for category " + billingContext.name());
		}

		ServiceStarter.startServiceCompat(context, i, preferences2, config);
	}

	@Override
	public boolean startPurchaseFlow(ProductForClient product, License upgradeLicense, String trackerId, int productCategoryId,  BillingResultListener listener, long bannerFreq) {
		// Uses the activity field as it is at call time, which AndroidBillingProvider fills in
		// before returning the provider.
		return launchBillingFlow(activity, product, upgradeLicense, trackerId, productCategoryId, listener, bannerFreq);
	}

	@Override
	public void onResubscribe(License license) {
		licenseManager.licenseKey(license);
	}

	@Override
	public List<License> unsubscribe(License license) {
		// Passes false as the last argument, while the cancellation paths in LicenseUpdateCallback
		// pass true.
		return unsubscribeProduct(license, null, false);
	}
}
