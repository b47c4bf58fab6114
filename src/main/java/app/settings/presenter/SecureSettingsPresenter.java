/*
 * Toolbar presenter for the secure settings view that is always available and closes only while
 * the view reports secure mode off.
 */
package app.settings.presenter;

import app.mvp.ToolbarPresenter;

public class SecureSettingsPresenter extends ToolbarPresenter<SecureSettingsView>
{
    public boolean isAvailable()
    {
        return true;
    }
    
    @Override
    public void closeView2()
    {
        if (!getView().isSecureEnabled())
        {
            super.closeView2();
        }
    }
}
