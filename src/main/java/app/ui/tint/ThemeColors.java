/*
 * Pushes brand colors onto Android views: buttons, dialog windows, app bar toolbars, checkboxes
 * and switches. Colors mostly come as hex strings from the global branding config that getBranding
 * fetches, and Color.parseColor turns them into color ints. applyDialogColors and
 * applyAppBarColors fan out to the recursive applyViewColors, the per-widget tint helpers and
 * findOverflowButton. TintApplier runnables posted to action menu items finish the toolbar tint
 * later.
 */
package app.ui.tint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.core.graphics.drawable.DrawableCompat;


import app.logging.LoggerProvider;

import f.e.a.d.d.o.r.b;

import org.slf4j.Logger;

/**
 * Applies the branding colors to views, dialogs and app bars.
 */
public class ThemeColors {
  public static Logger logger = LoggerProvider.INSTANCE.loggerFactory
      .getLogger(ThemeColors.class.getSimpleName());
  /**
   * The unchecked state comes first and the checked state second; tintSwitch builds its color
   * arrays in the same order.
   */
  public static final int[][] CHECKED_STATES = new int[][]{
      { -android.R.attr.state_checked },
      {  android.R.attr.state_checked },
  };

  /**
   * Apply the branding's enabled or disabled button colors to a button.
   *
   * @param button Button with foreground text.
   * @param enabled Whether to use the enabled or the disabled colors.
   */
  public static void applyButtonState(Button button, boolean enabled) {
    // The background goes through tintDrawable, which mutates and tints the button's background
    // drawable, while the text color is set directly; each branch picks the enabled or disabled
    // hex pair.
    tintDrawable(
        button,
        Color.parseColor(enabled ? getBranding().getButtonEnabledBackgroundColorHex() :
            getBranding().getButtonDisabledBackgroundColorHex()));
    button.setTextColor(
        Color.parseColor(enabled ? getBranding().getButtonEnabledTextColorHex() :
            getBranding().getButtonDisabledTextColorHex()));
  }


  /**
   * Set colors of a sub-tree.
   *
   * @param rootView To set.
   * @param textColor To apply.
   * @param activeColor To apply.
   * @param inactiveColor To apply.
   */
  public static void applyViewColors(View rootView, int textColor, int activeColor, int inactiveColor) {
    if (rootView == null) return;

    // CheckBox and Switch are tested before TextView because both are TextView subclasses; with
    // TextView first they would get only a text color. Views that are neither a TextView nor a
    // ViewGroup are left unchanged.
    if (rootView instanceof CheckBox) {
      tintCheckBox((CheckBox) rootView, activeColor, inactiveColor);
    } else if (rootView instanceof Switch) {
      tintSwitch((Switch) rootView, activeColor, inactiveColor);
    } else if (rootView instanceof TextView) {
      ((TextView) rootView).setTextColor(textColor);
    } else if (rootView instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
        applyViewColors(
            ((ViewGroup) rootView).getChildAt(i),
            textColor,
            activeColor,
            inactiveColor);
      }
    }
  }

  /**
   * Apply branding colors to a dialog.
   *
   * @param dialog to tint.
   * @param branding to source.
   * @param applyBackground to apply background color.
   * @param applyText to apply text color.
   * @param applyButtons to apply button colors.
   */
  public static void applyDialogColors(
      Dialog dialog,
      BrandingConfig branding,
      boolean applyBackground,
      boolean applyText,
      boolean applyButtons) {
    // A dialog with no window has no decor view to recolor, so the call does nothing.
    if (dialog == null || dialog.getWindow() == null) return;

    View decorView = dialog.getWindow().getDecorView();

    if (applyBackground) {
      // LightingColorFilter multiplies each RGB channel by the first color and adds the second.
      // With black as the multiplier, every pixel's RGB becomes the branding background while
      // alpha keeps its original shape. Example: a gray pixel 0x808080 under background 0x202020
      // becomes 0x202020.
      decorView
          .getBackground()
          .setColorFilter(
              new LightingColorFilter(
                  Color.BLACK, Color.parseColor(branding.getBackgroundColorHex())));
    }

    if (applyText) {
      applyViewColors(
          decorView,
          Color.parseColor(branding.getForegroundColorHex()),
          Color.parseColor(branding.getSettingActiveColorHex()),
          Color.parseColor(branding.getSettingInactiveColorHex()));
    }

    // The framework and AppCompat AlertDialog classes are separate types, so each needs its own
    // cast and branch with the same button coloring. Positive buttons take the main color,
    // negative buttons the accent color and neutral buttons the foreground color. A null from
    // getButton means that button is absent.
    if (dialog instanceof AlertDialog) {
      AlertDialog alertDialog = (AlertDialog) dialog;
      if (applyButtons) {
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
          positiveButton.setTextColor(Color.parseColor(branding.getMainColorHex()));
        }
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
          negativeButton.setTextColor(Color.parseColor(branding.getAccentColorHex()));
        }
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
          neutralButton.setTextColor(Color.parseColor(branding.getForegroundColorHex()));
        }
      }
    } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
      androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;
      if (applyButtons) {
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
          positiveButton.setTextColor(Color.parseColor(branding.getMainColorHex()));
        }
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
          negativeButton.setTextColor(Color.parseColor(branding.getAccentColorHex()));
        }
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
          neutralButton.setTextColor(Color.parseColor(branding.getForegroundColorHex()));
        }
      }
    }
  }

  /**
   * Set app bar colors using the branding background color.
   * @param appBar to set.
   */
  public static void applyAppBarBackground(AppBarLayout appBar) {
    if (appBar == null) return;
    applyAppBarColors(appBar, Color.parseColor(getBranding().getBackgroundColorHex()));
  }

  /**
   * Set app bar colors.
   * @param appBar to set.
   * @param bgColor to apply.
   */
  public static void applyAppBarColors(AppBarLayout appBar, int bgColor) {
    if (appBar == null) return;
    BrandingConfig branding = getBranding();

    appBar.setBackgroundColor(bgColor);
    // The first child of the app bar is cast to Toolbar, so the toolbar must be placed first; an
    // app bar with no children stops here, after only its background is set.
    Toolbar toolbar = (Toolbar) appBar.getChildAt(0);
    if (toolbar == null) return;
    toolbar.setBackgroundColor(bgColor);
    int fgColor = Color.parseColor(branding.getForegroundColorHex());
    toolbar.setTitleTextColor(fgColor);
    toolbar.setSubtitleTextColor(fgColor);
    // MULTIPLY scales each icon pixel by fgColor, so white icons take the foreground color exactly
    // and darker ones come out darker.
    PorterDuffColorFilter filter = new PorterDuffColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);

    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof ImageButton) {
        ((ImageButton) child).getDrawable().setColorFilter(filter);
      }
      if (child instanceof ActionMenuView) {
        for (int j = 0; j < ((ActionMenuView) child).getChildCount(); j++) {
          View innerChild = ((ActionMenuView) child).getChildAt(j);

          if (innerChild instanceof ActionMenuItemView) {
            Drawable[] drawablesCompound =
                ((androidx.appcompat.view.menu.ActionMenuItemView)innerChild).getCompoundDrawables();
            for (int k = 0; k < drawablesCompound.length; k++) {
              if (drawablesCompound[k] != null) {
                // Posting defers the tint to a later message on the view's thread; TintApplier
                // re-reads the compound drawable at index k at that time instead of keeping the
                // one fetched here.
                innerChild.post(new TintApplier(innerChild, k,filter));
              }
            }
          }
        }
      }
    }

    Drawable overflowDrawable = null;
    // getMenu makes the toolbar's menu view exist before its overflow icon is read.
    toolbar.getMenu();
    overflowDrawable = toolbar.getOverflowIcon();
    if (overflowDrawable != null) {
      overflowDrawable.setColorFilter(filter);

      // Apply the styled drawable back to the toolbar
      toolbar.setOverflowIcon(overflowDrawable);
    } else {
      // When the toolbar reports no overflow icon, the app bar tree is searched for an overflow
      // image view, and the filter is set on that view instead.
      ImageView overflowImageView = findOverflowButton(appBar);
      if (overflowImageView != null) {
        overflowImageView.setColorFilter(filter);
      }
    }
  }

  /**
   * Depth-first search for the first ImageView whose class simple name is OverflowMenuButton or
   * that implements ActionMenuView.ActionMenuChildView; returns null when parent is null or
   * nothing matches.
   */
  public static ImageView findOverflowButton(ViewGroup parent) {
    if (parent == null) return null;
    ImageView toReturn = null;
    for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
      View child = parent.getChildAt(i);

      if (child instanceof ImageView
          && (child.getClass().getSimpleName().equals("OverflowMenuButton")
              || child instanceof ActionMenuView.ActionMenuChildView)) {
        toReturn = (ImageView) child;
      } else if (child instanceof ViewGroup) {
        toReturn = findOverflowButton((ViewGroup) child);
      }
      // Stops at the first match, including one found by the recursive call, so earlier siblings
      // win over later ones.
      if (toReturn != null) break;
    }
    return toReturn;
  }


  public static BrandingConfig getBranding() {
    // Looked up anew on every call, so each tint reads the current global configuration.
    return MoboConfigInstance.get().getGlobal().getBrandingConfig();
  }

  /**
   * Set color of a checkbox button tint.
   *
   * @param checkBox To apply.
   * @param activeColorInt To set.
   * @param inactiveColorInt To set.
   */
  public static void tintCheckBox(CheckBox checkBox, int activeColorInt, int inactiveColorInt) {
    if (checkBox == null) return;
    // Sets a single color chosen from the current checked state rather than a per-state list, so
    // toggling the box later keeps this color until the method runs again.
    checkBox.setButtonTintList(
        ColorStateList.valueOf(checkBox.isChecked() ? activeColorInt : inactiveColorInt));
  }

  /**
   * Set color of a drawable.
   *
   * @param rootView that hosts drawable.
   * @param colorInt To set.
   */
  public static void tintDrawable(View rootView, int colorInt) {
    if (rootView == null) return;
    // An ImageView is tinted through its content drawable and any other view through its
    // background; a view without that drawable returns unchanged.
    Drawable drawable =
        rootView instanceof ImageView ? ((ImageView) rootView).getDrawable() : rootView.getBackground();
    if (drawable == null) return;
    // mutate gives this view its own drawable state, so the tint does not reach other views
    // sharing the same drawable.
    drawable.mutate().setTint(colorInt);
  }

  /**
   * Set switch colors.
   *
   * @param sw To set.
   * @param activeColorInt To set.
   * @param inactiveColorInt To set.
   */
  public static void tintSwitch(Switch sw, int activeColorInt, int inactiveColorInt) {
    // Index 0 is the inactive color and index 1 the active color, matching the unchecked and
    // checked order of CHECKED_STATES.
    final int[] thumbColors = new int[]{ inactiveColorInt, activeColorInt };
    final int[] trackColors = new int[thumbColors.length];
    // Each track color is its thumb color blended halfway toward white
    for (int i = 0; i < thumbColors.length; i++) {
      if (b.Y(thumbColors[i])) {
        // Each channel c becomes c / 2 + 127.5, truncated: 0 gives 127, 100 gives 177 and 255
        // stays 255. Alpha is copied unchanged.
        trackColors[i] =
            Color.argb(
                Color.alpha(thumbColors[i]),
                (int) ((Color.red(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f),
                (int) ((Color.green(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f),
                (int) ((Color.blue(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f));
      } else {
        trackColors[i] =
            Color.argb(
                Color.alpha(thumbColors[i]),
                (int) ((Color.red(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f),
                (int) ((Color.green(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f),
                (int) ((Color.blue(thumbColors[i]) * 0.5f / 255f + 0.5f) * 255f));
      }
    }

    // Thumb and track get state lists keyed on CHECKED_STATES, so the checked switch shows the
    // active colors and the unchecked switch the inactive ones.
    DrawableCompat.wrap(sw.getThumbDrawable())
        .setTintList(
            new ColorStateList(
                CHECKED_STATES,
                thumbColors));

    DrawableCompat.wrap(sw.getTrackDrawable())
        .setTintList(
            new ColorStateList(
                CHECKED_STATES,
                trackColors));
  }
}
