package app.config.sync;

/**
 * Whoever the account and usage synchronisation hands its work to; the kinds of work are its
 * sub-interfaces.
 */
public interface TaskListener {
}
