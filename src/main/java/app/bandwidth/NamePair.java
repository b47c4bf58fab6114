package app.bandwidth;

/**
 * An immutable name and value pair.
 */
public class NamePair {
  public final String name;
  public final String value;

  public NamePair(final String name, final String value) {
    this.name = name;
    this.value = value;
  }
}
