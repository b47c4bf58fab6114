/*
 * Receives connectivity and cancel broadcasts for a WifiSessionListenerIntentService and wakes one
 * thread waiting on that service's lock. On a connectivity change it acts only when the service
 * reports it is not on wifi: it sends the service's action intent, if one is set, and then wakes
 * the waiter. A cancel action just wakes the waiter.
 */
package app.cache.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;

import org.slf4j.Logger;

/**
 * Broadcast Receiver for the {@link WifiSessionListenerIntentService}.
 *
 */
public class WifiSessionReceiver extends BroadcastReceiver {
  public final WifiSessionListenerIntentService service;

  public WifiSessionReceiver(WifiSessionListenerIntentService service) {
    this.service = service;
  }

  public final void notifyListenerCancelled() {
    WifiSessionListenerIntentService.logger.warn("Cancelling listener");
    synchronized (service.lock) {
      // notify() needs the monitor of service.lock, so it is called inside the synchronized block.
      service.lock.notify();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger logger = WifiSessionListenerIntentService.logger;
    logger.warn("Received "+intent);
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      // receive network info
      NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
      // networkInfo is used only in the log line below; the decision comes from
      // service.isNotOnWifi().
      if (service.isNotOnWifi()) {
        logger.warn("Received "+networkInfo+" sending "+service.actionIntent);
        Intent actionIntent = service.actionIntent;
        if (null != actionIntent) app.util.FormatHelper.sendIntent(context, actionIntent, actionIntent);
        notifyListenerCancelled();
      }
    } else if ("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER".equals(intent.getAction())) {
      notifyListenerCancelled();
    }
  }
}
