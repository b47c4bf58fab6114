/*
 * Sets the home screen's logo area background to the colour given by the branding config.
 */
package app.home.branding;

import android.graphics.Color;

import com.velledex.common.config.BrandingConfig;

import app.mvp.Presenter;

public final class HomeLogoBackgroundBinder implements Presenter.Callback2
{
    public final BrandingConfig branding;
    
    public HomeLogoBackgroundBinder(final BrandingConfig branding) {
        this.branding = branding;
    }
    
    @Override
    public final void apply(final Object o) {
        // The hex value is parsed at apply time. An invalid string throws from Color.parseColor
        // and the background stays unchanged.
        final String homeLogoBackgroundColorHex = this.branding.getHomeLogoBackgroundColorHex();
        ((HomeFragment)o).logoLayout.setBackgroundColor(Color.parseColor(homeLogoBackgroundColorHex));
    }
}
