package app.ui.settings;

import app.mvp.ToolbarPresenter;

/**
 * Settings page presenter that always reports itself as top level.
 */
public class SettingsTopPage extends ToolbarPresenter<Object> {
    @Override
    public boolean isTopLevel() {
        return true;
    }
}
