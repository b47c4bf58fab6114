/*
 * Toolbar presenter for the root settings page, which reports itself as top level.
 */
package app.ui.settings;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

public class SettingsTopPage extends ToolbarPresenter<ToolbarView> {
    @Override
    public boolean isTopLevel() {
        return true;
    }
}
