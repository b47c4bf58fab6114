package app.core.client.screens.main.settings.feature;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

/**
 * Presenter of the page that holds one feature's settings: the toolbar with a back arrow.
 */
public class FeatureSettingsPresenter extends ToolbarPresenter<ToolbarView> {
}
