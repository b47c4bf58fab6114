// Stand-in for Firebase JobDispatcher's JobService (the library is not served by Maven
// Central): runs the job on the platform's job scheduler, handing the platform's parameters
// over as JobParameters.
package com.firebase.jobdispatcher;

import android.os.Bundle;
import android.os.PersistableBundle;

public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(wrap(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(wrap(params));
    }

    private static JobParameters wrap(final android.app.job.JobParameters params) {
        return new JobParameters() {
            @Override
            public String getTag() {
                // Gives the platform job id, not the tag JobDispatcher was scheduled with.
                return String.valueOf(params.getJobId());
            }

            @Override
            public Bundle getExtras() {
                PersistableBundle extras = params.getExtras();
                return extras == null ? new Bundle() : new Bundle(extras);
            }
        };
    }
}
