/*
 * Toolbar presenter whose only addition is that isSupported returns true.
 */
package app.feature.defaults;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

public class DefaultFeature extends ToolbarPresenter<ToolbarView> {

    public boolean isSupported() {
        return true;
    }

}
