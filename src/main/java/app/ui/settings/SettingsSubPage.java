package app.ui.settings;

import app.mvp.ToolbarPresenter;

/**
 * Also reports top level, the same as SettingsTopPage.
 */
public class SettingsSubPage extends ToolbarPresenter<Object> {
    @Override
    public boolean isTopLevel() {
        return true;
    }
}
