package app.prefs;

/**
 * Function/transform interface.
 * @param <Input> The argument type.
 * @param <Result> The result type.
 *
 */
public interface Transform<Input, Result> {
  /**
   * Runs a function.
   * @param arg The function argument.
   * @return The function result.
   */
  Result func(Input arg);
}
