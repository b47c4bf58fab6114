package app.ui.settings;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

/**
 * Settings page below the top level, so its toolbar shows the back arrow.
 */
public class SettingsSubPage extends ToolbarPresenter<ToolbarView> {
    @Override
    public boolean isTopLevel() {
        return false;
    }
}
