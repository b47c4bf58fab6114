package app.feature.defaults;

import app.mvp.ToolbarPresenter;

/**
 * Toolbar feature with no extra behaviour that reports itself as supported on every device.
 */
public class DefaultFeature extends ToolbarPresenter<Object> {

    @Override
    public boolean isSupported() {
        return true;
    }

}
