/*
 * Sets the home status area's background to the status background colour from the branding config.
 */
package app.home.branding;

import android.graphics.Color;

import com.velledex.common.config.BrandingConfig;

import app.mvp.Presenter;

public final class HomeStatusBackgroundBinder implements Presenter.Callback2
{
    public final BrandingConfig branding;
    
    public HomeStatusBackgroundBinder(final BrandingConfig branding) {
        this.branding = branding;
    }
    
    @Override
    public final void apply(final Object o) {
        final String homeStatusBackgroundColHex = this.branding.getHomeStatusBackgroundColHex();
        ((HomeFragment)o).statusArea.setBackgroundColor(Color.parseColor(homeStatusBackgroundColHex));
    }
}
