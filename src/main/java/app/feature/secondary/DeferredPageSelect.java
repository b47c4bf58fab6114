package app.feature.secondary;

/**
 * Delivers a finished stats result to its presenter when run, letting the hand-off be posted
 * instead of called inline.
 */
public final class DeferredPageSelect implements Runnable {

    public final BaseFeatureSecondaryPresenter.StatsLoader statsLoader;

    public DeferredPageSelect(BaseFeatureSecondaryPresenter.StatsLoader statsLoader) {
        this.statsLoader = statsLoader;
    }

    @Override
    public final void run() {
        BaseFeatureSecondaryPresenter.StatsLoader statsLoader = this.statsLoader;
        statsLoader.presenter.onStatsLoaded(statsLoader.result);
    }
}
