package app.ui.tint;

/**
 * A label with two color values.
 */
public class ColorSpec {
  /**
   * Label of this swatch.
   */
  public final String label;

  /**
   * Primary integer color value for this swatch.
   */
  public final int primaryColor;

  /**
   * Secondary color value for this swatch.
   */
  public final int secondaryColor;

  /**
   * Constructor.
   *
   * @param label of swatch.
   * @param primaryColor primary color value.
   * @param secondaryColor secondary color value.
   */
  public ColorSpec(String label, int primaryColor, int secondaryColor) {
    // Fields are final; the label is stored as given, including null.
    this.label = label;
    this.primaryColor = primaryColor;
    this.secondaryColor = secondaryColor;
  }
}
