/*
 * Shows or removes the two home line dividers, the one under the logo and the one by the statuses,
 * from one branding flag applied to a HomeFragment.
 */
package app.home.branding;

import com.velledex.common.config.BrandingConfig;

import app.mvp.Presenter;

public final class HomeDividerVisibilityBinder implements Presenter.Callback2
{
    public final BrandingConfig branding;
    
    public HomeDividerVisibilityBinder(final BrandingConfig branding) {
        this.branding = branding;
    }
    
    @Override
    public final void apply(final Object o) {
        final boolean showHomeLineDividers = this.branding.isShowHomeLineDividers();
        final HomeFragment homeFragment = (HomeFragment)o;
        // 0 is View.VISIBLE and 8 is View.GONE, so when the flag is off both dividers are dropped
        // from layout rather than just made invisible.
        homeFragment.lineBreakLogo.setVisibility((showHomeLineDividers ? 0 : 8));
        homeFragment.lineBreakStatuses.setVisibility((showHomeLineDividers ? 0 : 8));
    }
}
