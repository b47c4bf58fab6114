/*
 * Runs on a worker thread started by loadData; it sets loadScheduled before calling loadAsync
 * under loadLock, and LoadCallback clears the flag on completion.
 */
package app.chart.timeframe;


/**
 * Starts an asynchronous data load unless one is already scheduled.
 */
public final class RefreshTask implements Runnable {

    public final BaseBarGraphFragment owner;

    public RefreshTask(BaseBarGraphFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        if (!owner.loadScheduled) {

            owner.loadScheduled = true;

            LoadCallback callback = new LoadCallback(owner);

            synchronized (owner.loadLock) {

                owner.loadAsync(callback);
            }
        }
    }
}
