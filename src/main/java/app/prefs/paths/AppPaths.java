package app.prefs.paths;

/**
 * The app's storage directories, set at start from the application's folders.
 * {@link #path} is the directory; {@link #reportLines} is the same directory with a trailing
 * separator, which file names are appended to ({@link #toString()} returns it).
 */
public enum AppPaths {
    BIN_DIR,
    USER_DIR,
    CACHE_DIR,
    DATABASE_DIR,
    SHARED_PREFS_DIR;

    /**
     * Volatile so paths set at start are seen by other threads; both are null until set.
     */
    public volatile String path;
    public volatile String reportLines;

    public String getPath() {
        return path;
    }

    public String resolvePath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDirectoryPath(String directoryPath) {
        this.reportLines = directoryPath;
    }

    @Override
    public String toString() {
        // With no separator-terminated form set, the bare directory is returned, and appended file
        // names then lack the separator.
        return reportLines != null ? reportLines : path;
    }
}
