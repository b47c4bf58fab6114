/*
 * Starts a service from an intent. On API 26 or later with the listener enabled, it uses
 * startForegroundService, but only for debug clients; a non-debug client gets null and the service
 * is not started. In all other cases it uses plain startService. A RuntimeException thrown by
 * either start call is logged, and null is returned.
 */
package app.alerts;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import f.g.q.client.ClientInfo;
import app.cache.manager.ProxyStateListener;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class ServiceStarter {
  public static final Logger logger =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(ServiceStarter.class.getSimpleName());

  @TargetApi(26)
  public static ComponentName startServiceCompat(
      Context context, Intent itl, ProxyStateListener listener, ClientInfo clientInfo) {
    // The intent must name a component: getComponent() runs before the try block, so a null
    // component throws NullPointerException to the caller.
    logger.warn("startService: {}", itl.getComponent().getClassName());
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (listener.isEnabled()) {
          if (!(clientInfo.isDebug())) {
            logger.warn("starting foreground not allowed for {}", itl);
            return null;
          }
          logger.warn("starting foreground {}", itl);
          return context.startForegroundService(itl);
        }
      }
      logger.warn("starting normal {}", itl);
      return context.startService(itl);
    } catch (RuntimeException e) {
      logger.error("Unable to start service: intent={} {}", itl, e.getMessage());
    }
    return null;
  }
}
