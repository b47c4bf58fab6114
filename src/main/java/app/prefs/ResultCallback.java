package app.prefs;

/**
 * Result callback interface.
 * @param <T> The result type
 *
 */
public interface ResultCallback<T> {
  /**
   * Receives the result of an asynchronous operation.
   */
  void callback(T result);
}
