/*
 * Runs as a dispatched job that watches Wi-Fi connectivity. When started, it registers a Wi-Fi
 * network callback if none is registered and logs the active network. It stays running until
 * stopped. Stopping or destroying the service unregisters that callback. The shared
 * networkCallback field holds the registration. Because unregistering clears the field, the stop
 * and destroy paths can both run without unregistering twice.
 */
package com.velledex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.firebase.jobdispatcher.JobService;

import app.alerts.ConnectivityCallback;
import app.alerts.NetworkUtils;
import app.logging.LoggerProvider;
import com.firebase.jobdispatcher.JobParameters;

import org.slf4j.Logger;

@SuppressLint("NewApi")
public class ConnectivityJob extends JobService {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectivityJob.class.getSimpleName());
    public ConnectivityManager connectivityManager;

  public ConnectivityManager.NetworkCallback networkCallback;

  @SuppressLint("MissingPermission")
  @Override
  public boolean onStartJob(JobParameters params) {
    logger.warn("ConnJob starting: pid=" + android.os.Process.myPid());

    connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    // On API levels below 24 the job throws instead of registering, so it must be scheduled only
    // on Nougat or later.
    if (Build.VERSION.SDK_INT < 24) { // Nougat.
      throw new IllegalStateException("Unneeded if pre-N");
    }
    // Register the Wi-Fi callback only once per job instance.
    if (networkCallback == null) {
      networkCallback =
        new ConnectivityCallback(this);
      connectivityManager.registerNetworkCallback(
        new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .build(),
        networkCallback);
    }

    NetworkInfo network = NetworkUtils.getActiveNetworkInfo(getApplicationContext());
    if (null == network) {
        logger.warn("ConnJob: No active network.");
    } else {
        logger.warn("ConnJob: active network is " + network.getTypeName());
    }

    logger.debug("ConnJob: Done with onStartJob");
    // Returning true keeps the job marked as running, so the registered callback stays active
    // until onStopJob.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    logger.warn("ConnJob stopping: pid=" + android.os.Process.myPid());
    unregisterNetworkCallback();
    // Returning false asks the dispatcher not to reschedule this job.
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logger.warn("ConnJob destroy: pid=" + android.os.Process.myPid());
    unregisterNetworkCallback();
  }

  /**
   * Clearing the field makes repeat calls harmless. For example, onStopJob followed by onDestroy
   * unregisters only once. The null check on connectivityManager covers a service destroyed before
   * onStartJob ever ran.
   */
  private void unregisterNetworkCallback() {
    if (networkCallback != null && connectivityManager != null) {
      connectivityManager.unregisterNetworkCallback(networkCallback);
    }
    networkCallback = null;
  }
}
