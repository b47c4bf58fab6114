/*
 * A HeartbeatManager whose start, interval and heartbeat steps report success to the callback at
 * once without doing any work, and whose isActive always returns true. Only getHost carries data,
 * the proxy test URL from the global config's VPN section, and getStatus returns a fixed message
 * about an unresponsive proxy.
 */
package app.cache.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.ResultCallback;

import com.velledex.common.config.MoboConfigInstance;

public class ProxyHealthChecker extends HeartbeatManager {

  public ProxyHealthChecker(String processName) {
    super(processName);
  }

  @Override
  public void start(Context context, ResultCallback<Boolean> cb) {
    cb.callback(true);
  }

  @Override
  public void setInterval(Context context, int interval, ResultCallback<Boolean> cb) {
    cb.callback(true);
  }

  @Override
  public void sendHeartbeat(Context context, int current, String status, ResultCallback<Boolean> cb) {
    cb.callback(true);
  }

  @Override
  public String getHost(SharedPreferences local) {
    return MoboConfigInstance.get().getGlobal().getVpn().getProxyTestUrl();
  }

  @Override
  public boolean isActive(Context context, int state) {
    return true;
  }

  @Override
  public String getStatus(Context context) {
    return ("PROXY did not respond, disabling proxy...");
  }

}
