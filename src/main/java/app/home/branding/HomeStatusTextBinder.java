/*
 * Writes the home screen's general status line from the session's connection type and the
 * notification helper's connection state.
 */
package app.home.branding;

import app.mvp.Presenter;

public final class HomeStatusTextBinder implements Presenter.Callback2
{
    public final HomePresenter presenter;
    
    public HomeStatusTextBinder(final HomePresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public final void apply(final Object o) {
        final HomePresenter presenter = this.presenter;
        // The connection monitor turns that type and state into a display string. It is passed
        // through deviceInfo.resolveValue before being set on the text view.
        final String buildGeneralStatus = presenter.connectionMonitor.getDisplayName(presenter.userSession.connectionType, presenter.notificationHelper.getConnectionState());
        final HomeFragment homeFragment = (HomeFragment)o;
        homeFragment.generalStatusText.setText(homeFragment.deviceInfo.resolveValue(buildGeneralStatus));
    }
}
