package app.net.callbacks;

/**
 * Listener passed to incremental body reads.
 *
 */
public interface ProgressListener {

    boolean isCancelled();
}
