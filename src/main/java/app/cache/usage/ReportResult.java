package app.cache.usage;

/**
 * Outcome of sending a problem report.
 */
public enum ReportResult {
    SUCCESS,
    ASYNC,
    FAILURE,
    INPROGRESS
}
