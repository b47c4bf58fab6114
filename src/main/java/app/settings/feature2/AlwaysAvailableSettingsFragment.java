package app.settings.feature2;

import app.mvp.ToolbarPresenter;

/**
 * A presenter whose isAvailable() always returns true.
 */
public class AlwaysAvailableSettingsFragment extends ToolbarPresenter<Object>{

	@Override
	public boolean isAvailable(){
		return true;
	}
}
