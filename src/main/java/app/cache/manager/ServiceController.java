package app.cache.manager;

/**
 * Schedules the agent's background tasks.
 */
public interface ServiceController {
    void scheduleAutoReenable();
    void startUpdateTask();
    void startReportTask();
    void startStatusCheck();
    /**
     * Starts every task in one call; each of the other methods starts one.
     */
    void startAllTasks();
}
