/*
 * Draws the theme's list divider drawable between the children of a RecyclerView laid out in one
 * direction. getItemOffsets reserves room after each item equal to the drawable's intrinsic height
 * or width. onDraw then paints the drawable into that room, spanning the parent's padded width or
 * height.
 */
package app.ui.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Add dividers to RecyclerView.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
  /**
   * Holds a single attribute, so the divider is read back at index 0 of the styled-attribute
   * array.
   */
  public static final int[] ATTRS = {android.R.attr.listDivider};
  public Drawable divider;
  public int orientation;

  /**
   * Constructor.
   *
   * @param context to attach to.
   * @param orientation of items.
   */
  public DividerDecoration(Context context, int orientation) {
    final TypedArray a = context.obtainStyledAttributes(ATTRS);
    divider = a.getDrawable(0);
    a.recycle();

    // Only the two LinearLayoutManager constants are accepted; any other value throws before the
    // orientation field is set.
    if (orientation != LinearLayoutManager.VERTICAL
        && orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("invalid orientation");
    }

    this.orientation = orientation;
  }

  @Override
  public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent) {
    int bottom;
    int top;
    if (orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();

      int childCount = parent.getChildCount();

      // Stops one short of the child count, so in vertical mode no divider is drawn below the last
      // visible child. Example: a child with bottom 100, bottom margin 8 and a 2-pixel divider
      // gets a divider from 108 to 110.
      for (int i = 0; i < childCount - 1; i++) {
        View child = parent.getChildAt(i);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        top = child.getBottom() + params.bottomMargin;
        bottom = top + divider.getIntrinsicHeight();

        divider.setBounds(left, top, right, bottom);
        divider.draw(canvas);
      }
    } else {
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();

      int childCount = parent.getChildCount();

      // Unlike the vertical branch, every visible child, including the last, gets a divider at its
      // right edge.
      for (int i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        int left = child.getRight() + params.rightMargin;
        int right = left + divider.getIntrinsicWidth();

        divider.setBounds(left, top, right, bottom);
        divider.draw(canvas);
      }
    }
  }
}
