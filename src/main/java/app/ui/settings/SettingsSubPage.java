package app.ui.settings;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

/**
 * Also reports top level, the same as SettingsTopPage.
 */
public class SettingsSubPage extends ToolbarPresenter<ToolbarView> {
    @Override
    public boolean isTopLevel() {
        return true;
    }
}
