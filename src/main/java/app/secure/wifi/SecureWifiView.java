/*
 * Empty view contract that gives SecureWifiPresenter its view type.
 */
package app.secure.wifi;

import app.feature.secondary.BaseFeatureSecondaryView;

public interface SecureWifiView extends BaseFeatureSecondaryView {

}
