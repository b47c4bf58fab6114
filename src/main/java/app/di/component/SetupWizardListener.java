/*
 * Input listener for InputFieldView that keeps a reference to a VpnSetupWizardActivity and
 * declares no methods of its own.
 */
package app.di.component;

import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;

public final class SetupWizardListener implements InputFieldView.InputListener {
  public final VpnSetupWizardActivity activity;

  public SetupWizardListener(VpnSetupWizardActivity activity) {
    this.activity = activity;
  }
}
