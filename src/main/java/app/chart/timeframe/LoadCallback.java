package app.chart.timeframe;


/**
 * Called when a data load has finished. Updates the chart on the UI thread if the view is ready.
 */
public final class LoadCallback implements BaseGraphFragment.LoadListener {

    public final BaseBarGraphFragment owner;

    public LoadCallback(BaseBarGraphFragment owner) {
        this.owner = owner;
    }

    public final void onLoadComplete() {

        if (owner.isViewReady()) {

            owner.getActivity().runOnUiThread(() -> owner.updateChart());
        }

        // Cleared after the UI update is only posted, so another refresh may start before the
        // chart has redrawn.
        owner.loadScheduled = false;
    }
}
