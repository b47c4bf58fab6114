/*
 * Declares what a feature controller offers: readiness and support checks, whether a feature is
 * enabled for a UI config, and registration of ConfigCallback listeners that receive a loaded
 * MoboConfigBase. It also maps service state to a protection status, a StatusInfo.Status and
 * display texts, and reports whether auth is registered.
 */
package app.setup.model;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigBase;

import app.prefs.FeatureType;
import app.prefs.ServiceState2;
import app.di.ProtectionStatus;

public interface FeatureController {

    boolean isReady();
    boolean isSupported();
    boolean isFeatureEnabled(FeatureUIConfig.BaseFeatureUIConfig uiConfig);
    interface ConfigCallback {
        void onConfigLoaded(MoboConfigBase config);
    }
    void addListener(ConfigCallback callback);
    void removeListener(ConfigCallback callback);
    ProtectionStatus getFeatureState(ServiceState2 serviceState);
    StatusInfo.Status getStatus(FeatureType connection, ConnectionType connectionType, ServiceState2 serviceState);
    String getStatusText(FeatureType connection, StatusInfo.Status status);
    String getConnectionLabel(ConnectionType connectionType, ServiceState2 serviceState, boolean upperCase);
    String getDisplayName(ConnectionType connectionType, ServiceState2 serviceState);

    boolean isAuthRegistered();
}
