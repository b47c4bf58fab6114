/*
 * Singleton that runs tasks once or at a fixed rate on a four-thread ScheduledExecutorService,
 * unless AppModule disables the scheduler at construction. scheduleTask wraps each task so any
 * throwable is caught, recorded if it is a RuntimeException, and reported through Diagnostics.
 * When debugging is enabled, the next scheduleTask call rethrows that recorded error. Callers
 * cancel work through the returned handle.
 */
package app.prefs;

import app.di.AppModule;
import app.logging.LoggerProvider;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public enum TaskScheduler {
  INSTANCE;

  public static final Logger LOGGER =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(TaskScheduler.class.getSimpleName());

  public RuntimeException lastError = null;
  public Marked scheduler;

  TaskScheduler() {
    // When the scheduler is disabled, the scheduler field stays null.
    if (!AppModule.isSchedulerDisabled()) {
      final SchedulerImpl impl = new SchedulerImpl();
      Diagnostics.assertTrue(scheduler == null);
      scheduler = impl;
    }
  }

  public Marked.Handle scheduleTask(final Runnable task, final long delayMillis,
      final long intervalMillis) {

    if (lastError != null && Diagnostics.debugEnabled) {

      // Throw if previous error.
      throw lastError;
    }

    final Runnable runnable = () -> {
      try {
        LOGGER.debug("Scheduled task: start");
        task.run();
      } catch (Throwable e) {
        if (e instanceof RuntimeException) {
          // Recorded so scheduleTask can rethrow it later; other throwables are only reported.
          lastError = (RuntimeException) e;
        }

        Diagnostics.assertWithMessage(false, "Unexpected error, ignoring: " +
	Arrays.toString(e.getStackTrace()));
      } finally {
        LOGGER.debug("Scheduled task: end");
      }
    };

    final Marked.Handle schedule;
    // An interval of zero or less means a single run after delayMillis. A positive interval under
    // 1000 ms is reported to Diagnostics before scheduling.
    if (intervalMillis <= 0) {
      schedule = scheduler.schedule(runnable, delayMillis);
    } else {
      Diagnostics.assertWithMessage(intervalMillis >= 1000, "Bad schedule interval " + intervalMillis);
      schedule = scheduler.scheduleAtFixedInterval(runnable, delayMillis, intervalMillis);
    }

    return schedule;
  }

  public class SchedulerImpl implements Marked {
    public ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public Handle schedule(Runnable task, long delayMillis) {
      return new ScheduledTaskHandle(
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
    }

    public Handle scheduleAtFixedInterval(Runnable task, long delayMillis, long intervalMillis) {
      return new ScheduledTaskHandle(
        executor.scheduleAtFixedRate(task, delayMillis, intervalMillis,
          TimeUnit.MILLISECONDS));
    }
  }

  public class ScheduledTaskHandle implements Marked.Handle {
    public ScheduledFuture<?> future;

    public ScheduledTaskHandle(ScheduledFuture<?> future) {
      this.future = future;
    }

    public boolean cancel() {
      // Passing true interrupts the task if it is already running.
      return future.cancel(true);
    }
  }
}
