/*
 * Turns proxy calls into ACTION_COMMAND intents, each carrying an int "command" extra and optional
 * "int", "string" and pb1 to pb3 extras, and passes them with the context to v0. clear() reads the
 * proxy port and wifi exclusions from the global config and attaches three credential strings
 * taken from ProxyCredentials under its lock. It uses the preset array when one is set, and
 * otherwise an array decoded from the config on the first call and kept in configCredentials for
 * later calls. The constructor's dependencies, except the context and the resolver, go to
 * ServiceGate.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;

import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxyResolver;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.proxy.ProxyCredentials;
import app.cache.usage.proxy.ProxyRuntime;
import app.di.ProxyController;
import app.logging.LoggerProvider;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.security.KeyedDecoder;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import javax.inject.Inject;

import org.slf4j.Logger;

/** Sends proxy commands to the cache engine. */
public class CacheEngineProxy extends ServiceGate implements app.engine.service.control.ProxyServiceManager {
  /**
   * Named after the simple class name; clear() checks isTraceEnabled before it builds its log
   * text.
   */
  public static final Logger LOG2 = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheEngineProxy.class.getSimpleName());
  public final Context context;

  @Inject
  public CacheEngineProxy(Context context,
      CompressionProxyState state, PreferencesApi store, DataCompressionProxyManager proxy,
      NetworkPolicy settings, ProxyResolver zone, AgentSettingsStore dstAppName,
      ManualModeController network, ProxyController billing) {
    super(store, proxy, state, settings, dstAppName, network, billing);
    this.context = context;
  }


  /**
   * The same action string that DataCompressionController puts on its intents.
   */
  private static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";

  @Override
  public void setStatus(String string) {
    Intent tools = new Intent(ACTION_COMMAND)
        .putExtra("command", 116)
        .putExtra("string", string);
    f.e.a.d.d.o.r.b.v0(context, tools);
  }

  @Override
  public void clear() {
    // Nothing is sent when setEnabled(true), inherited from ServiceGate, returns true.
    if (setEnabled(true)) return;
    GlobalConfig cfg = MoboConfigInstance.get().getGlobal();
    if (LOG2.isTraceEnabled()) LOG2.trace("enableProxy: port="+cfg.getProxyPort());
    Intent intent = new Intent(ACTION_COMMAND)
      .putExtra("command", 504)
      .putExtra("int", cfg.getProxyPort())
      .putExtra("string", cfg.getWifiExclusions());

    // reading this field makes sure its class is initialized first
    String runtimeLabel = ProxyRuntime.label;
    String[] pbs;
    // Holding the lock makes the check and the lazy fill of configCredentials one step, so
    // concurrent calls decode the config values at most once.
    synchronized (ProxyCredentials.lock) {
      pbs = ProxyCredentials.presetCredentials;
      if (pbs == null) {
        // decode the configured credentials once and reuse them
        if (ProxyCredentials.configCredentials == null) {
          ProxyCredentials.configCredentials = new String[3];
          GlobalConfig global = MoboConfigInstance.get().getGlobal();
          String pbk = global.getPbk();
          ProxyCredentials.configCredentials[0] = KeyedDecoder.decode(global.getPb1(), pbk);
          ProxyCredentials.configCredentials[1] = KeyedDecoder.decode(global.getPb2(), pbk);
          ProxyCredentials.configCredentials[2] = KeyedDecoder.decode(global.getPb3(), pbk);
        }
        pbs = ProxyCredentials.configCredentials;
      }
    }
    if (null != pbs) {
      intent.putExtra("pb1", pbs[0]).putExtra("pb2", pbs[1]).putExtra("pb3", pbs[2]);
    }
    f.e.a.d.d.o.r.b.v0(context, intent);
  }

  @Override
  public void reset() {
    // Unlike clear(), this sends without a setEnabled check and logs at trace level without
    // checking first.
    LOG2.trace("disableProxy");
    Intent disconnect = new Intent(ACTION_COMMAND)
      .putExtra("command", 2);
    f.e.a.d.d.o.r.b.v0(context, disconnect);
  }
}
