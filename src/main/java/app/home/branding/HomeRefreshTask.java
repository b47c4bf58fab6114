/*
 * Runnable that applies a HomeStatusTextBinder through the presenter's withView, refreshing the
 * general status text.
 */
package app.home.branding;

public final class HomeRefreshTask implements Runnable
{
    public final HomePresenter presenter;
    
    public HomeRefreshTask(final HomePresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public final void run() {
        final HomePresenter presenter = this.presenter;
        presenter.withView(new HomeStatusTextBinder(presenter));
    }
}
