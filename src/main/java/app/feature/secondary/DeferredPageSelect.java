package app.feature.secondary;

/**
 * Delivers a finished stats load to its presenter when run (the loaded stats are in the
 * presenter's statsByTimeFrame; updateView with the loader's attempt number draws the current time
 * frame, or retries from that attempt), letting the hand-off
 * be posted to the UI thread instead of called inline.
 */
public final class DeferredPageSelect implements Runnable {

    public final BaseFeatureSecondaryPresenter.StatsLoader statsLoader;

    public DeferredPageSelect(BaseFeatureSecondaryPresenter.StatsLoader statsLoader) {
        this.statsLoader = statsLoader;
    }

    @Override
    public final void run() {
        BaseFeatureSecondaryPresenter.StatsLoader statsLoader = this.statsLoader;
        statsLoader.getPresenter().updateView(statsLoader.timeFrameIndex);
    }
}
