package app.di.component;

import android.view.View;

import com.velledex.cacheengine.vpn.VpnActivity;

import app.prefs.PrefKey;

/**
 * Click handler for the EULA. It assumes the presenter is a VpnActivityDelegate whose state holder
 * is a VpnPromptView, and any other type throws ClassCastException.
 */
public class EulaClickListener implements View.OnClickListener {

  public final VpnActivity.Presenter target;

  /**
   * @param target Presenter that holds the settings and the prompt view
   */
  public EulaClickListener(VpnPromptView view, VpnActivity.Presenter target){
   this.target = target;
  }


    @Override
    public void onClick(View v) {
      //Remember that the user navigated past the EULA, then open the front activity.
      VpnActivityDelegate x = (VpnActivityDelegate) target;
      // The flag is written before the activity changes, so it is saved even though this activity
      // finishes.
      x.settings.setBoolean(PrefKey.EULA_NAVIGATED, true);
      ((VpnPromptView)x.stateHolder).launchFrontActivity();
    }
}
