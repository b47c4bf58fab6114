/*
 * Runnable holding a snapshot of the feature display order and four visibility flags. When run, it
 * rebuilds the home screen's feature buttons through WelviZaScreen.populateFeatureButtons.
 */
package app.welviza;

public class FeatureViewUpdater implements Runnable {
    public final WelviZaScreen view;

    public final String[] displayOrder;

    public final boolean secureWifiVisible;

    public final boolean dataSaverVisible;

    public final boolean safeWebVisible;

    public final boolean lanriLixVisible;

    public FeatureViewUpdater(WelviZaScreen view, String[] displayOrder, boolean secureWifiVisible, boolean dataSaverVisible, boolean safeWebVisible, boolean lanriLixVisible) {
        this.view = view;
        this.displayOrder = displayOrder;
        this.secureWifiVisible = secureWifiVisible;
        this.dataSaverVisible = dataSaverVisible;
        this.safeWebVisible = safeWebVisible;
        this.lanriLixVisible = lanriLixVisible;
    }

    @Override
    public void run() {
        // The flags are inverted and reordered here: the callee gets secure wifi, lanriLix, data
        // saver, then safe web, each true when that feature is not visible.
        view.populateFeatureButtons(displayOrder, !secureWifiVisible, !lanriLixVisible, ! dataSaverVisible, ! safeWebVisible);
    }
}
