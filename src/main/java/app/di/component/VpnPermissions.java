/*
 * Static helpers that check and request Android VPN permission and start the VPN service.
 * checkVpnPermission asks VpnService.prepare for the real status, stores it in the HASVPN
 * preference and returns the consent intent when permission is missing. requestVpnPermission and
 * prepareVpn build on it, and startVpnIfNeeded chains the readiness check, the permission request
 * and the service start.
 */
package app.di.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.ServiceStarter;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyStateListener;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.cache.error.StateException;
import app.logging.LoggerProvider;
import f.g.q.client.ClientInfo;
import f.e.a.d.d.o.r.b;

import org.slf4j.Logger;

public class VpnPermissions {

  public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(VpnPermissions.class.getSimpleName());

  /** Returns true if VPN permission is granted, otherwise starts the permission prompt and returns false. */
  public static boolean requestVpnPermission(Activity context, PreferencesApi prefs,
      boolean checkAllUsers, int VPN_SERVICE_REQUEST_CODE) {
    // A non-null intent means consent is missing. It is launched for a result with the caller's
    // request code, and the false return tells the caller to wait for that result.
    Intent intent = checkVpnPermission(context, prefs, checkAllUsers);
    if (intent != null) {
      LOGGER.warn("checkVpn() VPN permission not granted, starting activity with intent to prompt for permission");
      context.startActivityForResult(intent, VPN_SERVICE_REQUEST_CODE);
      return false;
    }
    return true;
  }

  /* Starts the VPN service when permitted, otherwise moves to the front activity. */
  public static void startVpnIfNeeded(SimpleBaseActivity activity,
      NetworkStateController navigator, PreferencesApi prefs,
      ProxyStateListener proxyHandler, ClientInfo featureController,
      boolean checkAllUsers) {
    // When the config shows more than one feature, this method does nothing: it neither starts the
    // VPN nor moves to the front activity.
    if(MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1){
      return;
    }
    try {
      // When isVpnUnprepared is true, permission is requested with request code 0, and the service
      // is started and sent command 111 only if permission is already held. Otherwise the
      // feature's front activity replaces this one.
      if (OpenLanriLixService.isVpnUnprepared(activity, navigator, prefs)) {
        if (requestVpnPermission(activity, prefs,
            checkAllUsers, 0)) {
          LOGGER.warn("checkVpnAndStartIfNeeded() Starting VPN");
          Intent intent = new Intent(activity, VpnCacheService.class);
          ServiceStarter.startServiceCompat(activity, intent, proxyHandler, featureController);

          ServiceManager.sendCommand(activity, 111);
        }
      }
      else {
        // move to simple cache front activity
        activity.startActivity(new Intent(activity, featureController.getActivityClass()));
        activity.finish();
      }
    } catch (StateException e) {
      LOGGER.warn("Another VPN running, not taking over");
    }
  }

  /** returns a prompt intent if not prepared, null if prepared */
  public static Intent checkVpnPermission(Context context,PreferencesApi prefs, boolean resetRevoked) {
    // get the vpn permission status from the framework itself
    // instead of relying on the saved HASVPN preference
    Intent prepare = VpnService.prepare(context);
    // prepare returns null exactly when this app already has consent, so perm is true only then;
    // HASVPN is overwritten on every call.
    boolean perm = (prepare == null);
    LOGGER.warn("checkVpnPermissionAndRevoked() setting HASVPN={}", perm);
    prefs.setBoolean(PrefKey.HASVPN, perm);
    // VPN_REVOKED is cleared only when permission is held and the caller asks for it; a missing
    // permission leaves it untouched.
    if(perm && resetRevoked)
    {
      prefs.setBoolean(PrefKey.VPN_REVOKED, false);
    }
    return prepare;
  }

  public static Intent prepareVpn(Context context, ServiceState2 serviceState,
      boolean forceCheckVpn, boolean checkAllUsers, PreferencesApi prefs) throws StateException{
    // When forceCheckVpn is false, the result of b.g alone decides: false leads to a
    // StateException instead of a prompt intent.
    if(forceCheckVpn || b.g(context, LOGGER,serviceState))
    {
      LOGGER.debug("VPN: VpnService.prepare" );
      return VpnPermissions.checkVpnPermission(context, prefs, checkAllUsers);
    }
    else {
      throw new StateException("a vpn has already been established by another application");
    }
  }

}
