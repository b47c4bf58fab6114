/*
 * Holder that carries the bonding filter and ProxyController from BondingUnsupportedAction to
 * BondingUnsupportedOkListener, which casts it back from ViewBindingMarker.
 */
package app.settings.feature;

import app.di.ProxyController;
import app.ui.callbacks.ViewBindingMarker;

public class DialogContext implements ViewBindingMarker {

    public final BondingToggleFilter feature;
    public final ProxyController settings;

    public DialogContext(BondingToggleFilter feature, ProxyController settings) {
        this.feature = feature;
        this.settings = settings;
    }
}
