package app.cache.usage;

import app.setup.auth.NamedThreadFactory;
import f.g.q.j.database.Database;
import app.cache.reader.ReaderFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs cache cleaning tasks on a single, lazily created background thread.
 */
public  class CacheExecutor extends BaseCacheUsage {
    public ExecutorService       executor      = null;


    public CacheExecutor( ReaderFactory readerFactory, Database database) {
        super(readerFactory, database);
    }

    @Override
    public void evictAccount( int timeoutMilliseconds) {
        // Read once into a local so the null check and shutdown act on the same executor.
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdown();
            try {
                // Waits at most the given time; tasks still running after it are not cancelled,
                // only no longer awaited.
                executor.awaitTermination(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // stop waiting; the executor is dropped either way
            }
            executor = null;
        }
    }
    
    /** Creates the executor on first use and runs the task on it. */
    @Override
    public void submit(Runnable runnable) {
        ExecutorService exec;
        // Creating under the monitor keeps two concurrent first submits from building two
        // executors.
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner", 3));
            }
            exec = executor;
        }
        // Executed outside the lock so a slow queue never blocks other submitters.
        exec.execute(runnable);

    }

}
