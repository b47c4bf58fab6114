package app.cache.manager;

/**
 * A snapshot of collected statistics that can be reported.
 */
public interface ReportHandle {
}
