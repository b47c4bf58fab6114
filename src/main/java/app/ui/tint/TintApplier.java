package app.ui.tint;

import android.graphics.PorterDuffColorFilter;
import android.view.View;

/**
 * Applies a tint to a single ActionMenuItemView's compound drawable.
 */
public class TintApplier implements Runnable {
  public final View target;
  public final int index;
  public final PorterDuffColorFilter filter;

  /**
   * Creates a tint applier for the specified menu item/drawable.
   *
   * @param target View to tint.
   * @param index Drawable index within the view's compound drawables.
   * @param filter Color filter to apply.
   */
  public TintApplier(View target, int index, PorterDuffColorFilter filter) {
    this.target = target;
    this.index = index;
    this.filter = filter;
  }

  /**
   * Runs later via View.post, so the cast assumes target is an ActionMenuItemView and that the
   * drawable at index is still non-null when this executes.
   */
  @Override
  public void run() {
    ((androidx.appcompat.view.menu.ActionMenuItemView) target)
        .getCompoundDrawables()[index]
        .setColorFilter(filter);
  }
}
