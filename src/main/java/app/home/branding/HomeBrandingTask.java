/*
 * Runnable that reads the presenter's branding config when run and passes it, with the presenter,
 * to a HomeFeaturesBinder applied through withView, so the feature status row is rebuilt from
 * current state.
 */
package app.home.branding;

import com.velledex.common.config.BrandingConfig;

public final class HomeBrandingTask implements Runnable
{
    public final HomePresenter presenter;
    
    public HomeBrandingTask(final HomePresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public final void run() {
        final HomePresenter presenter = this.presenter;
        final BrandingConfig config = presenter.getBrandingConfig2();
        presenter.withView(new HomeFeaturesBinder(presenter, config));
    }
}
