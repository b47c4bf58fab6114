package app.net.callbacks;

/**
 * Single shared ProgressListener instance.
 */
public enum DefaultFactory implements ProgressListener {

    INSTANCE;
}
