/*
 * Stops the fragment's pull-to-refresh spinner when run, so it can be posted rather than called
 * inline; does nothing while swipeRefresh is still unbound.
 */
package app.feature.secondary;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class HideRefreshRunnable implements Runnable {

    public final SecondaryFeatureFragment fragment;

    public HideRefreshRunnable(SecondaryFeatureFragment secondaryFeatureFragment) {
        this.fragment = secondaryFeatureFragment;
    }

    @Override
    public final void run() {
        SwipeRefreshLayout swipeRefreshLayout = this.fragment.swipeRefresh;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
