/*
 * Binds the VPN prompt screen's enable button and learn-more text to an activity, and can switch
 * from it to the front activity.
 */
package app.di.component;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.vpn.VpnActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWelviZaActivity;

public class VpnPromptView implements VpnActivity.PresenterView {

  public final Button enableButton;
  public final TextView learnMoreView;
  public final Activity activity;

  /**
   * View model for the VPN prompt.
   *
   * @param activity Activity holding the prompt views
   */
  public VpnPromptView(Activity activity) {
    this.activity = activity;
    enableButton = activity.findViewById(R.id.enable_vpn_button);
    learnMoreView = activity.findViewById(R.id.vpn_activity_learn_more);
    // LinkMovementMethod makes links inside the learn-more text clickable.
    learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /** Opens the front activity and closes this one. */
  public void launchFrontActivity() {
    Intent intent = new Intent(activity, VpnSimpleWelviZaActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(intent);
    // Finishing after the start removes this prompt activity once the front activity is launched.
    activity.finish();
  }
}
