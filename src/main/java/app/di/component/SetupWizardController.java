/*
 * Drives the setup wizard's login, VPN and Wi-Fi steps on top of AbstractSetupWizard, which holds
 * the step list and current index. Each prompt either completes its step at once and calls
 * advanceStep, or starts an activity and completes later. VPN completion is detected when the
 * HASVPN preference changes. Wi-Fi completion is detected when advanceStep or onWifiStateChanged
 * sees Wi-Fi on while the current step is the Wi-Fi step. promptVpn stores its callback, and
 * onSharedPreferenceChanged invokes it.
 */
package app.di.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;

import app.alerts.NetworkUtils;
import app.di.PreferenceChangeRelay;
import app.di.ProxyController;
import app.cache.manager.NetworkStateController;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.cache.error.StateException;
import app.logging.LoggerProvider;
import f.g.setup.AbstractSetupWizard;
import app.account.match.ProxyService;
import f.g.q.cache.CacheStore;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.PreferenceReader;
import app.cache.usage.ResponseHandler;

import org.slf4j.Logger;

/**
 * Manages the actual setup steps for the client.
 *
 */
public class SetupWizardController extends AbstractSetupWizard implements SharedPreferences.OnSharedPreferenceChangeListener {

  public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SetupWizardController.class.getSimpleName());

  public ResultCallback<Boolean> vpnCallback;
  public NetworkStateController navigator;
  public PreferenceChangeRelay stepHandler;
  public final ResponseHandler prefs;
  public final ProxyController optimizer;
  public Context context;

  public SetupWizardController(SetupWizardConfig config, Context context,
      PreferencesApi settings, ResponseHandler prefs, NetworkStateController navigator,
      ProxyController optimizer, ProxyService proxyService,
      CacheStore cacheStore, PreferenceReader usageReceiver, AgentSettingsListener stateReceiver) {
    super(config, settings, cacheStore, proxyService, usageReceiver, stateReceiver);
    this.context  = context;
    this.prefs = prefs;
    this.navigator = navigator;
    this.stepHandler = new PreferenceChangeRelay(this);
    this.optimizer = optimizer;
  }

  @Override
  public boolean isLoginComplete() {
    // Login counts as complete once the optimize opt-in preference is true, the same flag
    // promptLogin sets.
    return settings.getBoolean(PrefKey.OPTIMIZE_OPTED_IN);
  }

  @Override
  public void promptUserDetails(ResultCallback<Boolean> callback) {
  }

  @Override
  public void promptLogin(ResultCallback<Boolean> callback) {
    // If this object is registered as a preference listener, setting the flag also fires
    // onSharedPreferenceChanged, which turns on optimization. The step then advances, and the
    // callback, if any, receives true.
    settings.setBoolean(PrefKey.OPTIMIZE_OPTED_IN, true);
    advanceStep();
    if (callback != null) {
      callback.callback(true);
    }
  }

  @Override
  public boolean isVpnConnected() throws StateException {
    // Delegates to OpenLanriLixService.isVpnUnprepared; a StateException from it propagates to the
    // caller.
    return OpenLanriLixService.isVpnUnprepared(context, navigator,settings);
  }

  @Override
  public void promptVpn(ResultCallback<Boolean> callback) {
    this.vpnCallback = callback;
    // Opens the VPN prompt as a new task with CLEAR_TOP, with extras asking it to enable and close
    // and to force a VPN check. The outcome arrives later through the HASVPN preference, not
    // through this method.
    Intent intent = new Intent(context, VpnPromptActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("enable_and_close", true);
    intent.putExtra("force_check_vpn", true);
    context.startActivity(intent);
    LOGGER.warn("promptVpn");
  }

  @Override
  public boolean isWifiConfigured(){
    return NetworkUtils.isWifiEnabled2(context);
  }
  @Override
  public void advanceStep() {
    super.advanceStep();
    // After the base class moves on, if the new step is the Wi-Fi step and Wi-Fi is already on,
    // the step is skipped by advancing again. Each nested call re-checks, so the recursion stops
    // once the current step is no longer the Wi-Fi step. The index check keeps getStep from being
    // called past the last step.
    if(resolveCurrentStep() != null){
      if( resolveCurrentStep().getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI.name())) {

        //If WiFi is already enabled while on the WiFi step, advance to the next step of the wizard.
        if(NetworkUtils.isWifiEnabled2(context)){
          if(currentStepIndex <= stepsByKey.size() -1){
            if(config.getStep(currentStepIndex).getAction() != null){
              if(config.getStep(currentStepIndex).getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI.name())) {
                LOGGER.warn("WIZ: setupWizard user activated WiFi");
                advanceStep();
                LOGGER.error("WifiResultHandler is null");
              }
            }
          }

        }
      }
    }
  }

  @Override
  public void promptWifi(ResultCallback<Boolean> callback) {
    try {
      // If enableWifi(context, false) returns true, the step completes. If it returns false, the
      // wizard stays where it is and the callback is not called.
      if (NetworkUtils.enableWifi(context, false)) {
        advanceStep();
        if (callback != null) {
          callback.callback(true);
        }
      }
    } catch (SecurityException e) {
      //not allowed to toggle WiFi, open the system WiFi settings instead
      Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      LOGGER.warn("promptWifi");
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys are matched case-insensitively and the stored value must be true, so a change of HASVPN
    // to false does nothing here.
    if(key.equalsIgnoreCase("hasVpn") && settings.getBoolean(PrefKey.HASVPN)) {
      LOGGER.warn("WIZ: HASVPN: {}", settings.getBoolean(PrefKey.HASVPN));
      LOGGER.warn("vpnPermissionEnabled");
      // Only when the index is in range and points at the VPN step is the step recorded, the
      // wizard advanced and the stored callback told true. The key is recorded before advancing so
      // that it names the VPN step, not the next one.
      if (currentStepIndex <= stepsByKey.size() - 1) {
        if (config.getStep(currentStepIndex).getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name())) {
          LOGGER.warn("WIZ: user activated VPN");
          //This step has been completed
          settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, config.getKey(currentStepIndex));
          advanceStep();
          if (vpnCallback != null) {
            vpnCallback.callback(true);
          } else {
            LOGGER.warn("VpnResultHandler is null");
          }
        }
      }
    }
    else if(key.equalsIgnoreCase("optimize_opted_in") && settings.getBoolean(PrefKey.OPTIMIZE_OPTED_IN)) {
      LOGGER.warn("WIZ: OPTIMIZE_CELLULAR_OPTED_IN");
      // Opting in applies the global optimize level from config, turns optimization on and
      // approves detailed stats.
      optimizer.setDataSavingsLevel(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
      optimizer.setOptimizationEnabled(true);
      settings.setMmcApprovedDetailedStats(true);
    }

  }

  /**
   * Called when Wi-Fi is switched on or off while the wizard runs: on the Wi-Fi step, Wi-Fi
   * coming on completes the step.
   */
  public void onWifiStateChanged(boolean enabled) {
    // Turning Wi-Fi off, a null current step, or any step other than the Wi-Fi one leaves the
    // wizard unchanged.
    SetupStepConfig step = resolveCurrentStep();
    if (enabled && step != null && SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI.name().equals(step.getAction())) {
      LOGGER.warn("WIZ: Wi-Fi enabled on the Wi-Fi step");
      advanceStep();
    }
  }
}
