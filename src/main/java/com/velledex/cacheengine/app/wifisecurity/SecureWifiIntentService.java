/*
 * Runs as a foreground intent service that handles billing-state updates for the Secure Wi-Fi
 * product and decides whether to warn about the current Wi-Fi network. onCreate must start the
 * foreground helper and inject dependencies before the base class initialises. For each billing
 * state it decodes the triggering BroadcastEvent, tries at most one resubscription of a lapsed
 * license, and stores the product set in availableProducts. It then records whether a Secure Wi-Fi
 * license is valid and, on Wi-Fi only, warns about unsecured networks through an activity or
 * heads-up notification, or offers auto-secure actions on secure ones.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction;
import com.velledex.common.config.MoboConfigInstance;

import app.license.License;
import app.alerts.ForegroundServiceHelper;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.di.WifiUtils;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceProvider;
import f.g.setup.listener.LicenseListener;
import agent.license.ProductManager;
import agent.license.ProductManagerFactory;
import agent.license.RefreshManager;
import agent.license.ResubscribeHandler;
import agent.license.ResubscribeTracker;
import app.billing.fetch.LicenseManager;
import app.billing.fetch.BillingResponseResult;
import app.billing.model.BillingState;
import app.setup.auth.JsonUtils;
import app.cache.forwarding.CaptivePortalCheck;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ProxySession;
import app.prefs.BroadcastEvent;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.PromptPolicy;
import app.prefs.SecurityMode;
import app.logging.LoggerProvider;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.SettingsReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SecureWifiIntentService extends BaseProductIntentService {

  public static final Logger LOG =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiIntentService.class.getSimpleName());

  /**
   * Created in onCreate; each incoming intent goes to this helper before the base class handles
   * it.
   */
  public ForegroundServiceHelper secureWifiHelper;

  @Inject
  public AgentSettingsStore agentSettingsStore;
  /**
   * Same type as agentSettingsStore but a separate field; all the Wi-Fi checks (getToken, hasKey,
   * matches) read this instance.
   */
  @Inject
  public AgentSettingsStore wifiSettings;
  @Inject
  public ProductManagerFactory productManagerFactory;
  @Inject
  public ConnectionDetailsManager networkState;
  @Inject
  public NetworkStateController licenseManager;
  @Inject
  public ProxySession purchaseHelper;
  @Inject
  public ConnectionController dataUsageTracker;
  @Inject
  public CompressionProxyState connectivityMonitor;
  @Inject
  public ProxyStateListener licenseChecker;
  @Inject
  public LicenseListener analyticsLogger;
  @Inject
  public ServiceProvider notificationHelper;
  @Inject
  public ProxyControlBase vpnManager;
  @Inject
  public ProxyController securityPolicy;

  public SecureWifiIntentService() {
    super("SecureWifiIntentService");
  }

  /**
   * Replaced on every billing state; when not null it is copied into the unsecured-network
   * activity intent as "mobo_products".
   */
  public Set<ProductForClient> availableProducts;

  @Override
  public boolean canHandleIntent() {
    return moboSharedPrefs.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING);
  }

  @Override
  public ProductManager getProductManager() {
    // Built lazily on first call and reused after that, always in SECURE_WIFI mode.
    if (productManager == null) {
      productManager = productManagerFactory.createProductManager(SecurityMode.SECURE_WIFI, true);
    }
    return productManager;
  }

  @Override
  public void onCreate() {
    // The foreground helper is started before injection and before super.onCreate, so it does not
    // depend on any injected field.
    secureWifiHelper = new ForegroundServiceHelper(this);
    secureWifiHelper.startForegroundDefault();

    AppSubcomponent2 appSubcomponent2 =
        (AppSubcomponent2) AppContextHolder.INSTANCE.forContext(getApplicationContext()).getComponent();
    // Injection runs before super.onCreate, so every @Inject field is set by the time the base
    // class's creation logic runs.
    appSubcomponent2.injectSecureWifiService(this);

    super.onCreate();
  }

  @Override
  public void onHandleIntent(Intent intent) {
    secureWifiHelper.onHandleIntent(intent);
    super.onHandleIntent(intent);
  }

  @Override
  public void onHandleIntent(BillingState billingState, Intent intent) {
    // The extra is read as a BroadcastEvent ordinal; a negative index or one past the enum's end,
    // including the default 15 if the enum is shorter, throws and becomes UNKNOWN.
    int extraInfo = intent.getIntExtra("extraInfo", 15);
    BroadcastEvent trigger;
    try {
      trigger = BroadcastEvent.values()[extraInfo];
    } catch (ArrayIndexOutOfBoundsException exc) {
      trigger = BroadcastEvent.UNKNOWN;
    }

    LOG.warn("SWFIntentSvc: onHandleIntent(): called due to " + trigger);

    Set<ProductForClient> products = billingState.products;
    List<License> licenses = billingState.licenses;
    boolean noLicenses = billingState.expired;
    // Resubscription runs before availableProducts is updated and before the Wi-Fi checks, using
    // the same billing state.
    processLicenses(billingState);
    this.availableProducts = products;

    checkWifiAndLicenseState(licenses, noLicenses, trigger);
  }

  /** Attempts to resubscribe the first license whose subscription has lapsed. */
  private void processLicenses(BillingState billingState) {
    RefreshManager refreshManager = new RefreshManager(
        productManager,
        this.moboSharedPrefs,
        this.dataUsageDataSourceFactory);
    Logger refreshLog = RefreshManager.logger;
    refreshLog.warn("RefreshManager: onLicenseRefresh");

    Set<ProductForClient> products = billingState.products;
    List<License> licenses = billingState.licenses;
    // Missing data stops processing unless the state was queried, did not come from cache and the
    // never-ask pref is false. Even then, null licenses return at the check below, so going on
    // only matters when products are null but licenses exist.
    if (products == null || licenses == null) {
      boolean havePermission = !billingState.queried;
      boolean productsRetrieved = billingState.fromCache;
      boolean neverAskForPermission =
          refreshManager.settings.getBoolean(PrefKey.NEVER_ASK_READ_PHONE_STATE_PERMISSION);
      if (havePermission || productsRetrieved || neverAskForPermission) {
        refreshLog.warn("No products or licenses available for this client.");
        return;
      }
      refreshLog.warn(
          "Allowing Add Security to initialize, havePermission={}, productsRetrieved={}, neverAskForPermission={}",
          havePermission, productsRetrieved, neverAskForPermission);
    }

    ResubscribeTracker resubscribeTracker = new ResubscribeTracker(refreshManager.settings);
    if (licenses == null) {
      return;
    }

    for (License license : licenses) {
      boolean resubscribe = false;
      int status = license.level;
      // Only active (200) or cancelled (300) licenses that have expired are candidates
      if ((status == 200 || status == 300)
          && license.expirationDate > 0L && System.currentTimeMillis() > license.expirationDate) {
        long resubscribeInterval = MoboConfigInstance.get().getGlobal()
            .getLicenseResubscribeAttemptIntervalInMillis();
        long commErrorRetryInterval = MoboConfigInstance.get().getGlobal()
            .getCommunicationErrorRetryIntervalInMillis();
        // When no attempt was ever stored, RESUBSCRIBE_TIME is 0 and this is the full current
        // time; the explicit zero check below covers that case.
        long sinceLastAttempt = System.currentTimeMillis()
            - resubscribeTracker.settings.getLong(PrefKey.RESUBSCRIBE_TIME);
        // The tracker must agree, and then one of three holds: no earlier attempt; the normal
        // interval has passed; or the last attempt hit a communication error and the shorter retry
        // interval has passed. Example: interval 24 h, retry 1 h, last try 2 h ago gives true with
        // the error flag and false without.
        resubscribe = resubscribeTracker.needsResubscribe(license)
            && (resubscribeTracker.settings.getLong(PrefKey.RESUBSCRIBE_TIME) == 0L
                || sinceLastAttempt >= resubscribeInterval
                || resubscribeTracker.settings.getBoolean(PrefKey.RESUBSCRIBE_COMM_ERROR)
                    && sinceLastAttempt >= commErrorRetryInterval);
        ResubscribeTracker.logger.warn("ResubscribeIntervalReached: {} timesinceAttempt: {}, comm error: {}",
            resubscribe, sinceLastAttempt,
            resubscribeTracker.settings.getBoolean(PrefKey.RESUBSCRIBE_COMM_ERROR));
      }
      if (!resubscribe) {
        continue;
      }
      ResubscribeTracker.logger.warn("shouldResubscribe: true for {}", license.productId);

      refreshLog.warn("ResubscribeManager clientProvider resubscribe detected: {}", license.licenseName);
      ResubscribeHandler resubscribeHandler = new ResubscribeHandler(refreshManager, license, null);
      // The attempt time is stored before the billing call, so an unavailable provider still
      // counts as an attempt and the interval gates the next try.
      refreshManager.settings.setLong(PrefKey.RESUBSCRIBE_TIME, System.currentTimeMillis());
      refreshLog.warn("RefreshManager: resubscribing: {}", license.licenseName);
      ProductManager manager = refreshManager.registry;
      LicenseManager billingProvider = manager.getBillingProvider(license.billingMethod);
      if (billingProvider == null) {
        ProductManager.LOG.error(
            "could not get billing provider for billing method {} in order to purchaseAsync",
            license.billingMethod);
        // With no provider for the license's billing method, the handler gets a
        // billing-unavailable result instead of a renewal.
        resubscribeHandler.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
      } else {
        billingProvider.startRenewal(license, resubscribeHandler, true, 0L);
      }
      // Returning after the first match means at most one license is resubscribed per billing
      // state.
      return;
    }
  }

  private void checkWifiAndLicenseState(
      List<License> licenses,
      boolean noLicenses,
      BroadcastEvent triggeringEvent) {

    LOG.debug("checkWifiAndLicenseState()");

    boolean reachable = moboSharedPrefs.getBoolean(PrefKey.LICENSES_SERVER_REACHABLE);
    // With no local licenses nothing below runs, so LICENSE_ACTIVE keeps its stored value.
    if (licenses == null || licenses.isEmpty()) {
      LOG.info("Do not proceed with wifi checking due to lack of any local licenses.");
      return;
    }

    // When the license server is reachable the billing state's expired flag decides; otherwise the
    // stored license data for the SECUREWIFI feature is checked.
    boolean hasValidSecureWifiLicense = reachable
        ? !noLicenses
        : JsonUtils.hasActiveLicense(moboSharedPrefs, FeatureType.SECUREWIFI);
    // The pref is written and LICENSES_CHANGE sent only on a change; the valid-license block sends
    // it again, so a newly valid license notifies twice.
    if (hasValidSecureWifiLicense != moboSharedPrefs.getBoolean(PrefKey.LICENSE_ACTIVE)) {
      moboSharedPrefs.setBoolean(PrefKey.LICENSE_ACTIVE, hasValidSecureWifiLicense);
      licenseManager.shouldHandle(BroadcastEvent.LICENSES_CHANGE);
    }

    if (hasValidSecureWifiLicense) {
      LOG.warn("License active, enabling secure wi-fi");
      // Runs on every call with a valid license, not only when the license first becomes valid.
      clientContext.start();
      if (!moboSharedPrefs.getBoolean(PrefKey.ENABLED)) {
        moboSharedPrefs.setBoolean(PrefKey.ENABLED, true);
      }
      licenseManager.shouldHandle(BroadcastEvent.LICENSES_CHANGE);
    }

    ConnectionType networkType = networkState.connectionType;
    // Non-Wi-Fi connections stop here, after the license bookkeeping above has run.
    if (!networkType.equals(ConnectionType.WIFI)) {
      LOG.info("Not wifi, skipping");
      return;
    }

    final Context context = this.getApplicationContext();
    // Without background location permission the connection's secure flag is ignored and the
    // pending-reconnect state decides instead.
    boolean shouldWarn = !connectivityMonitor.getCurrentConnectionInfo().isSecure();
    if (!WifiUtils.hasBackgroundLocationPermission(context)) {
      shouldWarn = networkState.reconnectPending;
    }

    String ssid = wifiSettings.getToken();
    // A named network that has no key in wifiSettings is only logged; a named network with a key
    // goes on to the checks below.
    if (ssid.length() > 0 && !wifiSettings.hasKey(ssid)) {
      LOG.info("should not warn {}", ssid);
    } else if (ssid.isEmpty() && !PromptPolicy.shouldPrompt(
        moboSharedPrefs, PrefKey.LAST_UNLICENSED_PROMPT_MILLS, 86400000L)) {
      LOG.warn("Skipping unsecured wifi prompt for interval");
    } else if (CaptivePortalCheck.isCaptive()) {
      LOG.info("WiFi still captive, not warning: {}", ssid);
    } else {
      String subtype = connectivityMonitor.getCurrentConnectionInfo().subType;

      ArrayList<SecureWifiAction> actions = new ArrayList<>();
      ArrayList<SecureWifiAction> extraActions = new ArrayList<>();

      if (shouldWarn) {
        if (hasValidSecureWifiLicense) {
          // A licensed user on an unsecured network gets a command broadcast to this package only
          // while Secure Wi-Fi is not already active.
          if (!securityPolicy.isSecureWifiActive()) {
            Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 301);
            intent.setPackage(getPackageName());
            this.sendBroadcast(intent);
          }
        } else {
          // Always false here, because this branch runs only when shouldWarn is true.
          boolean wifiSecured = !shouldWarn;
          LOG.warn("Show unsecured alert: ssid={} subtype={} trigger={}", ssid, subtype, triggeringEvent);

          boolean intentMatched = false;
          // Only connection changes and captive-portal logins can lead to an unsecured-network
          // prompt.
          if (triggeringEvent == BroadcastEvent.CONNECTION_CHANGE ||
          triggeringEvent == BroadcastEvent.CAPTIVE_PORTAL_LOGGED_IN) {
            intentMatched = true;
          }
          boolean show = false;
          if (intentMatched) {
            // The shown flag is set only for named networks, so empty-SSID prompts are limited by
            // the 24 h window and not by this flag.
            if (!this.moboSharedPrefs.getBoolean(PrefKey.SECURITY_DIALOG_SHOWN) || ssid.isEmpty()) {
              if (securityPolicy.isSecureWifiActive()) {
                if (!wifiSecured && !licenseManager.isActive()) {
                  analyticsLogger.onLicenseUpdated(
                      "SecureWifiIntentService", "01 - Unsecured WiFi prompt", null, -1L);
                  show = true;
                  if (!ssid.isEmpty()) {
                    moboSharedPrefs.setBoolean(PrefKey.SECURITY_DIALOG_SHOWN, true);
                  }

                  Intent unsecuredWifiNetworkIntent = new Intent(this, UnsecuredWifiNetworkActivity.class);
                  unsecuredWifiNetworkIntent.setPackage(getPackageName());
                  unsecuredWifiNetworkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  if (availableProducts != null) {
                    unsecuredWifiNetworkIntent.putExtra("mobo_products", new ArrayList<>(availableProducts));
                  }
                  // licenses is non-empty here, since the empty check at the top returned
                  // otherwise.
                  unsecuredWifiNetworkIntent.putExtra("mobo_licenses", new ArrayList<>(licenses));
                  unsecuredWifiNetworkIntent.putExtra("ssid", ssid);

                  // Up to Android 9 the activity starts directly; Android 10 and later restrict
                  // background activity starts, so a heads-up notification carries the intent
                  // instead.
                  if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    startActivity(unsecuredWifiNetworkIntent);
                  } else {
                    actions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
                    // Clearing the list, which is still empty at this point, means the do-not-warn
                    // action is offered only with background location permission.
                    if (!WifiUtils.hasBackgroundLocationPermission(context)) {
                      extraActions.clear();
                    } else {
                      extraActions.add(SecureWifiAction.ADD_DO_NOT_WARN);
                    }

                    SecureWifiHeadsUpNotificationBroadcastReceiver.showSecureWifiHeadsUp(
                        context,
                        actions, extraActions,
                        wifiSettings,
                        subtype, wifiSecured, analyticsLogger, notificationHelper.getWifiReceiver(), vpnManager, unsecuredWifiNetworkIntent);
                  }
                }
              }
            }
          }

          // The prompt time is stored only when a prompt was actually raised, which feeds the 24 h
          // window for empty SSIDs.
          if (show) {
            moboSharedPrefs.setLong(PrefKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
          }
        }
      } else {
        // On a secure network, actions are offered only when PROTECT_SECURE_WIFIS is on.
        boolean autoSecureWifis = this.moboSharedPrefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS);
        if (autoSecureWifis) {
          boolean trusted = wifiSettings.matches(ssid, connectivityMonitor.getCurrentConnectionInfo().subType);
          extraActions.add(SecureWifiAction.ADD_DO_NOT_WARN);
          extraActions.add(SecureWifiAction.REMOVE_FROM_AUTO_SECURE);

          // A licensed user on a network that matches by SSID and subtype gets no notification.
          if (!hasValidSecureWifiLicense || !trusted) {
            boolean intentMatched = false;
            if (triggeringEvent == BroadcastEvent.CONNECTION_CHANGE ||
                triggeringEvent == BroadcastEvent.CAPTIVE_PORTAL_LOGGED_IN) {
              intentMatched = true;
            }
            if (intentMatched) {
              if (!licenseManager.isActive()) {
                // Licensed users get auto-secure and VPN actions; unlicensed users get the
                // activity action, and the prompt time is stamped. Here the secured argument is
                // true and no activity intent is passed.
                if (hasValidSecureWifiLicense) {
                  actions.add(SecureWifiAction.ADD_TO_AUTO_SECURE);
                  actions.add(SecureWifiAction.LAUNCH_VPN);
                } else {
                  actions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
                  moboSharedPrefs.setLong(PrefKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
                }
                SecureWifiHeadsUpNotificationBroadcastReceiver.showSecureWifiHeadsUp(
                    context,
                    actions, extraActions,
                    wifiSettings, subtype,
                    !shouldWarn, analyticsLogger, notificationHelper.getWifiReceiver(), vpnManager, null);
              }
            }
          }
        }
      }
    }
  }


}
