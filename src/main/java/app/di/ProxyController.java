/*
 * Reads and writes feature switches in the preferences store and combines them with the global
 * config from MoboConfigInstance. The static is*Allowed checks need a feature to be not hidden by
 * config and its override pref to be set. The instance is*Active methods build on those checks,
 * and isAnyFeatureEnabled rolls them up behind the ENABLED pref. Each setter writes related prefs
 * and reports a numeric code to the event logger. The blocking setter also notifies registered
 * listeners while holding this object's lock. The class also builds subscription dialog texts and
 * checks the stored bonding policy against config.
 */
package app.di;

import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.license.License;
import app.util.StringUtils;
import app.core.main.SubscriptionTexts;
import app.setup.auth.JsonUtils;
import app.prefs.ConnectionTypeInfo;
import app.prefs.NetworkPolicy;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.prefs.Transform;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.ResponseHandler;
import app.report.events.ReportEventListener;

public class ProxyController {
   public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProxyController.class.getSimpleName());
   /**
    * Iterated while holding this object's monitor in setBlockingEnabled.
    */
   public final List<AgentSettingsListener> listeners = new ArrayList<>();
   public final PreferencesApi settings;
   public final ResponseHandler networkMonitor;
   public final PrefStore metrics;
   public final PrefDefaults auditor;
   public final ReportEventListener eventLogger;
   public final NetworkPolicy accessPolicy;

   public ProxyController(PreferencesApi settings, ResponseHandler networkMonitor, PrefStore metrics, PrefDefaults auditor, ReportEventListener eventLogger, NetworkPolicy accessPolicy) {
      this.settings = settings;
      this.networkMonitor = networkMonitor;
      this.metrics = metrics;
      this.auditor = auditor;
      this.eventLogger = eventLogger;
      this.accessPolicy = accessPolicy;
   }

   /**
    * True only when config does not hide the feature and FEATURE_OVERRIDE_BLOCK is set. For
    * example, hidden=false with override=true gives true; hidden=true gives false whatever the
    * pref says.
    */
   public static boolean isSafeWebAllowed(PreferencesApi settings) {
      return !MoboConfigInstance.get().getGlobal().isHideSafeWeb() && settings.getBoolean(PrefKey.FEATURE_OVERRIDE_BLOCK);
   }

   public static boolean isLanriLixAllowed(PreferencesApi settings) {
      return !MoboConfigInstance.get().getGlobal().isHideLanriLix() && settings.getBoolean(PrefKey.FEATURE_OVERRIDE_BOND);
   }

   public static boolean isDataSaverAllowed(PreferencesApi settings) {
      // Both values are read before they are combined
      boolean hidden = MoboConfigInstance.get().getGlobal().isHideDataSaver();
      boolean overridden = settings.getBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE);
      boolean allowed;
      if (!hidden && overridden) {
         allowed = true;
      } else {
         allowed = false;
      }

      return allowed;
   }

   /**
    * Adds WIFI_PRIVACY to the usual hidden/override rule. For example, not hidden, override true
    * and privacy false gives false.
    */
   public static boolean isSecureWifiAllowed(PreferencesApi settings) {
      boolean allowed;
      if (!MoboConfigInstance.get().getGlobal().isHideSecureWifi() && settings.getBoolean(PrefKey.FEATURE_OVERRIDE_SECURE)) {
         allowed = true;
      } else {
         allowed = false;
      }

      return allowed && settings.getBoolean(PrefKey.WIFI_PRIVACY);
   }

   /**
    * Enabling copies the UI data-savings level into OPTIMIZATION_LEVEL. Disabling writes "0",
    * which isOptimizationActive reads as off.
    */
   public void setOptimizationEnabled(boolean enabled) {
      this.settings.setBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE, enabled);
      if (enabled) {
         this.settings.setString(PrefKey.OPTIMIZATION_LEVEL, this.getDataSavingsLevel());
      } else {
         this.settings.setString(PrefKey.OPTIMIZATION_LEVEL, "0");
      }

      // Event code 0 means enabled and 1 means disabled.
      this.eventLogger.onFeatureStateChange(System.currentTimeMillis(), !enabled ? 1 : 0);
   }

   /**
    * Disabling clears both the safe DNS and blacklist prefs. Enabling turns each on only when
    * config reports it available; otherwise it keeps its earlier value.
    */
   public void setBlockingEnabled(boolean enabled) {
      this.settings.setBoolean(PrefKey.FEATURE_OVERRIDE_BLOCK, enabled);
      if (!enabled) {
         this.settings.setBoolean(PrefKey.DNS_USE_SAFE_DNS, false);
         this.settings.setBoolean(PrefKey.BLACKLIST_ENABLED, false);
      } else {
         GlobalConfig global = MoboConfigInstance.get().getGlobal();
         if (global.getDns().isAvailable()) {
            this.settings.setBoolean(PrefKey.DNS_USE_SAFE_DNS, true);
         }

         if (global.getBlacklistConfig().isAvailable()) {
            this.settings.setBoolean(PrefKey.BLACKLIST_ENABLED, true);
         }
      }

      // Event code 6 means enabled and 7 means disabled.
      this.eventLogger.onFeatureStateChange(System.currentTimeMillis(), enabled ? 6 : 7);
      // Listeners get the opposite of the blocking flag, so user-disabled is true only while
      // blocking is off.
      boolean userDisabled = !enabled;
      synchronized (this) {
         for (AgentSettingsListener listener : this.listeners) {
            listener.setUserDisabled(userDisabled);
         }
      }

   }

   /**
    * Enabling also sets FEATURE_OVERRIDE_SECURE. Disabling leaves that override as it was, so
    * secure Wi-Fi turns off only through WIFI_PRIVACY. Event codes are 2 for on and 3 for off.
    */
   public void setWifiPrivacy(boolean enabled) {
      if (enabled) {
         this.settings.setBoolean(PrefKey.FEATURE_OVERRIDE_SECURE, true);
      }

      this.settings.setBoolean(PrefKey.WIFI_PRIVACY, enabled);
      this.eventLogger.onFeatureStateChange(System.currentTimeMillis(), enabled ? 2 : 3);
   }

   /**
    * An optional transform replaces the requested value before anything is written. For example, a
    * transform that maps true to false disables all three prefs and logs code 5 instead of 4.
    */
   public void setWifiBonding(boolean enabled, Transform<Boolean, Boolean> transform) {
      if (transform != null) {
         enabled = transform.func(enabled);
      }

      this.settings.setBoolean(PrefKey.FEATURE_OVERRIDE_BOND, enabled);
      this.settings.setBoolean(PrefKey.WIFI_LOADBAL_ENABLED, enabled);
      this.settings.setBoolean(PrefKey.DOUBLE_TAP, enabled);
      this.eventLogger.onFeatureStateChange(System.currentTimeMillis(), enabled ? 4 : 5);
   }

   public String getDataSavingsLevel() {
      return this.settings.getString(PrefKey.DATA_SAVINGS_LEVEL_UI);
   }

   public String getOptimizationLevel() {
      return this.settings.getString(PrefKey.OPTIMIZATION_LEVEL);
   }

   /**
    * Each text takes the config string and falls back to a license field when that string is
    * empty. The message falls back twice: config text, then longDescription, then
    * shortDescription. The cancel and confirm button texts come straight from config, with no
    * fallback.
    */
   public SubscriptionTexts createSubscriptionTexts(License license, boolean subscribe) {
      BillingConfig billingConfig = MoboConfigInstance.get().getGlobal().getBillingConfig();
      String title;
      String candidate;
      String text;
      if (subscribe) {
         text = billingConfig.getSubscribeTitleText();
         title = text;
         if (StringUtils.isEmpty(text)) {
            title = license.licenseName;
         }

         text = billingConfig.getSubscribeMessageText();
         candidate = text;
         if (StringUtils.isEmpty(text)) {
            candidate = license.longDescription;
         }

         text = candidate;
         if (StringUtils.isEmpty(candidate)) {
            text = license.shortDescription;
         }

         candidate = billingConfig.getSubscribeButtonText();
         String button = candidate;
         if (StringUtils.isEmpty(candidate)) {
            button = license.purchaseButtonTextInactive;
         }

         String confirmButton = billingConfig.getConfirmSubscriptionButtonText();
         // Subscribe texts reuse the unsubscribe cancel button text and add a confirm button.
         return new SubscriptionTexts(title, text, button, billingConfig.getUnsubscribeCancelButtonText(), confirmButton);
      } else {
         candidate = billingConfig.getUnsubscribeTitleText();
         title = candidate;
         if (StringUtils.isEmpty(candidate)) {
            title = license.licenseName;
         }

         candidate = billingConfig.getUnsubscribeMessageText();
         text = candidate;
         if (StringUtils.isEmpty(candidate)) {
            text = license.longDescription;
         }

         // The unsubscribe message now falls back to shortDescription when both config and
         // longDescription are empty.
         candidate = text;
         if (StringUtils.isEmpty(text)) {
            candidate = license.shortDescription;
         }

         text = billingConfig.getUnsubscribeButtonText();
         String button = text;
         if (StringUtils.isEmpty(text)) {
            button = license.purchaseButtonTextActive;
         }

         String cancelButton = billingConfig.getUnsubscribeCancelButtonText();
         // Unsubscribe texts carry no confirm button.
         return new SubscriptionTexts(title, candidate, button, cancelButton, null);
      }
   }

   /**
    * Active when data saver is allowed and the stored level is anything other than "0". For
    * example, level "2" with allowed=true gives true.
    */
   public boolean isOptimizationActive() {
      boolean allowed = isDataSaverAllowed(this.settings);
      boolean disabled = this.getOptimizationLevel().equals("0");
      return allowed && !disabled;
   }

   public boolean isDomainAccessAllowed(ConnectionTypeInfo connectionType) {
      return isDataSaverAllowed(this.settings) && this.accessPolicy.apply(connectionType);
   }

   /**
    * ENABLED acts as a master switch. When it is false, none of the feature checks run.
    */
   public boolean isAnyFeatureEnabled() {
      return this.settings.getBoolean(PrefKey.ENABLED) && (this.isSecureWifiActive() || this.isLoadBalancingActive() || this.isOptimizationActive() || this.isBlockingActive());
   }

   public boolean shouldNotifyOpenWifi() {
      MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig();
      // True only with NOTIFY_OPEN_WIFI set and either secure Wi-Fi or load balancing active.
      return this.settings.getBoolean(PrefKey.NOTIFY_OPEN_WIFI) && (this.isSecureWifiActive() || this.isLoadBalancingActive());
   }

   public boolean isBlockingActive() {
      // Needs the feature allowed, plus either the blacklist or the safe DNS pref on.
      return isSafeWebAllowed(this.settings) && (this.settings.getBoolean(PrefKey.BLACKLIST_ENABLED) || this.settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS));
   }

   public boolean isSecureWifiActive() {
      return isSecureWifiAllowed(this.settings);
   }

   public boolean isLoadBalancingActive() {
      // Either of the two JsonUtils checks on its own is enough.
      return JsonUtils.isLoadBalancingEnabled(this.settings) || JsonUtils.isWifiBondingEnabled(this.settings);
   }

   /**
    * Overwrites the stored policy with the config default and logs it at warn level.
    */
   public final void resetBondingPolicy() {
      String policy = MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy();
      this.settings.setString(PrefKey.WIFI_BONDING_POLICY, policy);
      logger.warn("Resetting bonding policy to default: {}", policy);
   }

   public void setDataSavingsLevel(String level) {
      this.settings.setString(PrefKey.DATA_SAVINGS_LEVEL_UI, level);
   }

   public void validateBondingPolicy() {
      String policy = this.settings.getString(PrefKey.WIFI_BONDING_POLICY);
      WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();

      try {
         // This call is made only to see whether it throws. A policy it rejects with
         // WrappedException gets reset; other exceptions propagate to the caller.
         wifiBonding.getPolicyValues(policy);
      } catch (WrappedException e) {
         logger.warn("Current bonding policy does not exist: {}", policy);
         this.resetBondingPolicy();
      }

   }
}
