package app.cache.manager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for proxy controllers. Only buildPlaceholders has a body; every other member is left to
 * subclasses.
 */
public abstract class ProxyControlBase {
  /**
   * Each status pair holds the key first and the display label second.
   */
  public static final String UNKNOWN[] = new String[] {"UNKNOWN", "UNKNOWN"};
  public static final String UNINSTALLED[] = new String[] {"UNINSTALLED", "Uninstalled"};
  public static final String SYSTEM[] = new String[] {"SYSTEM", "System"};

  public abstract void setState(int state);

  public abstract String getAppName();

  /**
   * Builds the %%...%% substitution map. A key is added only when its value is non-empty, so a
   * missing key means no value.
   */
  public Map<String,String> buildPlaceholders() {
    Map<String,String> params = new HashMap<String,String>();
    GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

    String appName = getAppName();
    if (!StringUtils.isNullOrEmpty(appName)) params.put("%%APPNAME%%", appName);

    // the configured brand wins, the app name is the fallback
    String brand = globalConfig.getBrand();
    // For example, with no brand configured and app name "Foo", %%BRAND%% becomes "Foo". If both
    // are empty, neither key is set.
    if (StringUtils.isNullOrEmpty(brand)) { brand = appName; }
    if (!StringUtils.isNullOrEmpty(brand)) params.put("%%BRAND%%", brand);

    String partner = globalConfig.getPartner();
    if (!StringUtils.isNullOrEmpty(partner)) params.put("%%PARTNER%%", partner);

    return params;
  }

  public abstract String resolveValue(String nestedValue);

  public abstract void clearProxy();
  public abstract void resetProxy();

  public abstract boolean isRunning();

  public abstract boolean isReady();

  public abstract void onEvent(Object response);

  public abstract void setTarget(String dstAppName);

  public abstract void showMessage(int status, String config);

  public abstract void refresh();

  public abstract void cancelOperation();

  /** Removes the notification shown under this id, as cancelNotification does. */
  public abstract void setNotification(int application);
  /** Removes the notification shown under this id; the same as setNotification. */
  public void cancelNotification(int id) {
    setNotification(id);
  }
  public abstract void startTask(int application, String partner,
      String brand, int mask, int color, boolean immediate);
  public abstract void startSession(int application, String appName, String partner, boolean isLiveUpdate, boolean animate);
  public abstract void startSessionWithLabel(int idName, String packageName, String label, boolean p1, boolean p2, String p3);
  public abstract void startSessionWithOptions(int idName, String packageName, String label, boolean p1, boolean p2, boolean p3, String p4);

  public abstract void showToast(CharSequence string, int message);
  /** Tells the user, on the given screen, that developer mode is on. */
  public abstract void showDeveloperNotice(android.app.Activity activity);
  public abstract void reportResult(Object label, String pkg, String msg, String value, String action);

  // The names the VPN service, the managed-config service and the DNS code call (the same UI
  // helper under its other names): they are the methods above with the same parameters.

  /** Shows notification id with the title and text; the same as startSession. */
  public void showNotification(int id, String title, String text, boolean p1, boolean p2) {
    startSession(id, title, text, p1, p2);
  }

  /** Logs the event as a notification; the same as startSession. */
  public void logEvent(int id, String title, String text, boolean p1, boolean p2) {
    startSession(id, title, text, p1, p2);
  }

  /** Clears notification id; the same as setNotification. */
  public void clearNotification(int id) {
    setNotification(id);
  }

  /** Shows the app's own notification for this id (11: protection off, 20: unprotected). */
  public abstract void showNotification(int id);

  /** Shows a notification for an event; the same as startSession. */
  public void reportEvent(int id, String title, String text, boolean p1, boolean p2) {
    startSession(id, title, text, p1, p2);
  }

  /** Shows an error text to the developer; the same as showToast. */
  public void reportError(String text, int duration) {
    showToast(text, duration);
  }

  /** True while the status overlay is shown; the same as isRunning. */
  public boolean isStatusEnabled() {
    return isRunning();
  }

  /** True while the status overlay is shown; the same as isRunning. */
  public boolean isStatusOverlayEnabled() {
    return isRunning();
  }

  /** True while the user is at the device (its screen on); the same as isReady. */
  public boolean isActive() {
    return isReady();
  }

  /** Sets line index of the status overlay; the same as showMessage. */
  public void updateStatus(int index, String text) {
    showMessage(index, text);
  }

  /** Sets line index of the status overlay; the same as showMessage. */
  public void showStatus(int index, String text) {
    showMessage(index, text);
  }

  /** Asks the VPN service to restart, giving the reason. */
  public abstract void restart(String reason);

  /**
   * Asks, from the given screen, for the permission to draw the overlays (the screen gets the
   * answer in onActivityResult with request code 456).
   */
  public abstract void requestOverlayPermission(android.app.Activity activity);

  /** Fills the %%...%% placeholders of the text; the same as resolveValue. */
  public String formatText(String text) {
    return resolveValue(text);
  }

  /** Fills the placeholders of a notification's text; the same as resolveValue. */
  public String formatNotificationText(String text) {
    return resolveValue(text);
  }

  /** The two overlays the VPN service shows while it runs and hides when it stops. */
  public abstract void showPrimaryOverlay();
  public abstract void hidePrimaryOverlay();
  public abstract void showSecondaryOverlay();
  public abstract void hideSecondaryOverlay();
}
