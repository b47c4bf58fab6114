/*
 * Puts an Android Service into the foreground under a notification that every helper shares, and
 * keeps that notification current. createForegroundNotification fills the static builder and id;
 * startForegroundIfNeeded later builds from that builder. Foreground starts when the intent
 * carries the start-foreground boolean extra or when CompatAndroid.alwaysForeground is set. The
 * per-instance foreground flag records success, gates every later notify call, and is cleared
 * again by onDestroy.
 */
package app.alerts;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.cache.manager.v4.CompatAndroid;
import app.cache.manager.ProxyControlBase;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class ForegroundServiceHelper {
  /**
   * Shared by all helper instances and must be set before startForegroundIfNeeded runs; if it is
   * null, build() throws a NullPointerException, the catch below logs it, and the service stays in
   * the background.
   */
  public static NotificationCompat.Builder notification;
  /**
   * Holds the icon last passed to createForegroundNotification; initNotification passes it back as
   * the icon when it rebuilds the builder.
   */
  public static int notificationId;
  public static final Logger logger =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(
          ForegroundServiceHelper.class.getSimpleName());

  /**
   * Becomes true only after startForeground returns without throwing; updateNotification and
   * onDestroy act only while it is set.
   */
  public boolean foreground = false;
  public final Service service;

  public ForegroundServiceHelper(Service service) {
    this.service = service;
  }

  /**
   * Returns the flag, not the outcome of this call, so a helper that went foreground earlier still
   * returns true when this intent asks for nothing. A failed start is logged and never rethrown.
   */
  public final boolean startForegroundIfNeeded(Intent intent) {
    try {
      boolean foregroundRequested = false;
      if (intent != null) {
        foregroundRequested =
            intent.getBooleanExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", false);
      }
      if (foregroundRequested) {
        logger.warn(
            "Received intent extra {}", "com.melvinor.sprint.securewifi.START_FOREGROUND");
      }
      if (foregroundRequested || CompatAndroid.alwaysForeground) {
        // Id 1 is the same id that updateNotification posts under, so later updates replace this
        // foreground notification instead of adding a second one.
        service.startForeground(1, notification.build());
        foreground = true;
        logger.warn("Started service foreground: {}", service.getClass());
      }
    } catch (RuntimeException e) {
      logger.error(
          "Unable to foreground: service={} {}",
          service.getClass(),
          e.getMessage());
    }
    return foreground;
  }

  // goes foreground only when CompatAndroid requires it
  public boolean startForegroundDefault() {
    return startForegroundIfNeeded(null);
  }

  public boolean onHandleIntent(final Intent intent) {
    logger.warn("onHandleIntent intent={}", intent);
    return startForegroundIfNeeded(intent);
  }

  public final void updateNotification(Context context) {
    if (foreground) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(1, notification.build());
    }
  }

  /** Builds the foreground notification that the services show, with the given icon. */
  public static void createForegroundNotification(
      Context context, int icon, PreferencesApi prefs, ProxyControlBase pcb) {
    notificationId = icon;
    notification = ForegroundNotifications.buildForegroundNotification(context, icon, prefs, pcb);
  }

  public void initNotification(Context context, PreferencesApi prefs, ProxyControlBase pcb) {
    // Rebuilds the shared builder from the stored id; the new notification is posted only if this
    // helper is already foreground.
    notification =
        ForegroundNotifications.buildForegroundNotification(context, notificationId, prefs, pcb);
    updateNotification(context);
  }

  public void updateNotificationText(Context context, String notificationText) {
    // Changes the shared builder itself, so the new text stays for every later build, including
    // those made by other helper instances.
    notification.setContentText(notificationText);
    updateNotification(context);
  }

  /** Leaves the foreground (removing its notification) when the service is destroyed. */
  public void onDestroy() {
    if (foreground) {
      // Passing true also removes the notification; the flag is reset so that a second onDestroy
      // does nothing.
      service.stopForeground(true);
      foreground = false;
    }
  }
}
