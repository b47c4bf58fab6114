/*
 * Presenter for a toolbar view whose availability check always returns true.
 */
package app.settings.feature2;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

public class AlwaysAvailableSettingsFragment extends ToolbarPresenter<ToolbarView>{

	public boolean isAvailable(){
		return true;
	}
}
