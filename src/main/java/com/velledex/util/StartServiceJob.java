/*
 * Runs as a scheduled job that starts the app's service and waits for it to report readiness,
 * retrying once in foreground mode if it does not. onCreate injects the three dependencies before
 * any job arrives, and onStartJob hands the work to a new thread and returns at once. That thread
 * ends the job with jobFinished whether the start succeeded, fell back or threw. serviceWaiter
 * supplies both the lock that is waited on and the ready flag checked before and after the wait.
 */
package com.velledex.util;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import app.alerts.ServiceStarter;
import app.alerts.SyncState;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.cache.manager.ProxyStateListener;
import f.g.q.client.ClientInfo;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Starts the service from a job, falling back to a foreground start
 *
 */
@TargetApi(21)
public class StartServiceJob extends JobService {
    @Inject public SyncState serviceWaiter;
    @Inject public ProxyStateListener foregroundHelper;
    @Inject public ClientInfo serviceProvider;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(StartServiceJob.class.getSimpleName());

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection happens here, so the fields are set before onStartJob runs on this instance.
        AppSubcomponent app = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        app.injectStartServiceJob(this);
    }

    /**
     * Starts the service on a background thread and waits for it to come up.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        // Returning true below tells the system the work continues on this thread until
        // jobFinished is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.error("Attempting to start service");

                Context context = getApplicationContext();

                try {
                    Intent intent = new Intent(context, serviceProvider.getServiceClass());

                    ServiceStarter.startServiceCompat(context, intent, foregroundHelper, serviceProvider);

                    // Waits at most 10000 ms, and only if the flag is not already set; whether
                    // woken or timed out, ready is checked again below.
                    synchronized (serviceWaiter.lock) {
                        if (!serviceWaiter.ready) {
                            try {
                                serviceWaiter.lock.wait(10000L);
                            } catch (InterruptedException ex) {
                                SyncState.logger.warn("Interrupted wait for service start", ex);
                            }
                        }
                    }

                    if (!serviceWaiter.ready) {
                        logger.error("Couldn't startService, startForeground");
                        // Enabling foregroundHelper before the second startServiceCompat call is
                        // the foreground start named in the class comment.
                        foregroundHelper.setEnabled(true);
                        ServiceStarter.startServiceCompat(context, intent, foregroundHelper, serviceProvider);
                    }
                } catch (Exception e) {
                    logger.error("Error starting service", e);
                }
                // Reached after success, fallback or any exception; false means the job is not
                // rescheduled.
                jobFinished(params, false);
            }
        }).start();

        return true;
    }

    /**
     * The system has determined that this job should stop prior to it
     * finishing normally.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule the job; the worker thread is not stopped here.
        return false;
    }
}
