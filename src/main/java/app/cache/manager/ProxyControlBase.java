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

  public abstract void setNotification(int application);
  public abstract void startTask(int application, String partner,
      String brand, int mask, int color, boolean immediate);
  public abstract void startSession(int application, String appName, String partner, boolean isLiveUpdate, boolean animate);
  public abstract void startSessionWithLabel(int idName, String packageName, String label, boolean p1, boolean p2, String p3);
  public abstract void startSessionWithOptions(int idName, String packageName, String label, boolean p1, boolean p2, boolean p3, String p4);

  public abstract void showToast(CharSequence string, int message);
  public abstract void reportResult(Object label, String pkg, String msg, String value, String action);
}
