package app.ui.tint;

/**
 * Rectangle drawable filled and stroked with a single color.
 */
public class StrokedDrawable extends android.graphics.drawable.GradientDrawable {

  /**
   * Constructor.
   *
   * @param color to fill and stroke with.
   */
  public StrokedDrawable(int color) {
    // Three identical gradient stops make the gradient a solid fill.
    super(Orientation.TOP_BOTTOM, new int[] {color, color, color});

    // Stroke width is 2 pixels, not dp, so it looks thinner on dense screens.
    setStroke(2, color);
    setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
  }
}
