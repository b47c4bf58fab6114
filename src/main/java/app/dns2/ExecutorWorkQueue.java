/*
 * Runs each task the resolver submits on the shared TaskScheduler, with zero delay.
 */
package app.dns2;

import app.prefs.TaskScheduler;

import org.xbill.DNS.MoboResolver;

public class ExecutorWorkQueue implements MoboResolver.WorkQueue {

    public ExecutorWorkQueue(Dns64Handler owner) {
    }

    @Override
    public void submit(Runnable task) {
        TaskScheduler.INSTANCE.scheduleTask(task, 0L, 0L);
    }
}
