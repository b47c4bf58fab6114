/*
 * View contract that adds one query to the toolbar view: whether secure mode is on.
 */
package app.settings.presenter;

import app.mvp.ToolbarView;

public interface SecureSettingsView extends ToolbarView
{
    boolean isSecureEnabled();
}
