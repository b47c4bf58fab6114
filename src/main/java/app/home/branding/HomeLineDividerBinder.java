/*
 * Paints both home line dividers with the single foreground divider colour taken from the branding
 * config.
 */
package app.home.branding;

import android.graphics.Color;

import com.velledex.common.config.BrandingConfig;

import app.mvp.Presenter;

public final class HomeLineDividerBinder implements Presenter.Callback2
{
    public final BrandingConfig branding;
    
    public HomeLineDividerBinder(final BrandingConfig branding) {
        this.branding = branding;
    }
    
    @Override
    public final void apply(final Object o) {
        // The hex string is parsed once and reused for both dividers. A malformed value makes
        // Color.parseColor throw before either view is touched.
        final int parseColor = Color.parseColor(this.branding.getForegroundLineDividerColorHex());
        final HomeFragment homeFragment = (HomeFragment)o;
        homeFragment.lineBreakLogo.setBackgroundColor(parseColor);
        homeFragment.lineBreakStatuses.setBackgroundColor(parseColor);
    }
}
