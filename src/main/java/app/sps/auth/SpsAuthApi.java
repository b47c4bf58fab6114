/*
 * Declares what an authentication and DNS provider offers: handlers for authorize, register,
 * rotate-key and configuration responses, getters for saved credentials and configuration-derived
 * values, and checks for whether a token refresh, configuration poll or report is due. Because it
 * extends HttpConnection.Listener, an implementation also receives connection events. Getters
 * declared with WrappedException signal a value that has not been saved or is not available by
 * throwing, not by returning null.
 */
package app.sps.auth;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;

import app.net.api.HttpConnection;
import app.prefs.ResultCallback;
import app.cache.error.WrappedException;
import app.deeplink.EntitlementParams;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

public interface SpsAuthApi extends HttpConnection.Listener
{
    /**
     * Reports whether a token is available without throwing, unlike getAuthZToken.
     */
    boolean hasAuthZToken();
    /**
     * The result says whether the error was absorbed; false leaves its handling to the caller.
     */
    boolean onOffNetTestError(Exception ex);
    String getLastName();
    void addReadyCallback(ResultCallback<Void> callback);
    void onAuthorizeResponse(CasAuthorizeResponse response);
    int getDetectionRetryInterval() throws WrappedException;
    boolean isUserToggleEnabled();
    boolean isBlockedAddress(InetSocketAddress addr);
    String getAuthNKeyId() throws WrappedException;
    boolean isLocalDomain(String hostname);
    /**
     * With mustBeReady set, the result may be empty until the provider is ready, even when hosts
     * are known.
     */
    Set<String> getResolvedHosts(boolean mustBeReady) throws WrappedException;
    long getEventReportRemainingMillis();
    boolean isEventReportDue();
    boolean isAuthZTokenRefreshDue();
    void markEventReported();
    String getProviderName();
    String getConfigVersion();
    EntitlementParams getRegistrationInfo();
    String getAuthZToken() throws WrappedException;
    boolean isConfigRefreshDue();
    String getDnsHostname() throws WrappedException;
    /**
     * The result says whether DNS providers were announced as ready.
     */
    boolean handleOffNetTest(TestOffNetResponse response);
    void addDnsCallback(ResultCallback<List<InetAddress>> callback);
    String getSoftwareVersion();
    String getPlatformVersion();
    boolean isRegistered();
    boolean isDnsStatReportDue();
    String getDeviceId() throws WrappedException;
    String getDnsTestName() throws WrappedException;
    boolean isProviderGood();
    String getAuthNKeyType() throws WrappedException;
    String getProxyHostname() throws WrappedException;
    Set<String> getSha2Pins();
    Set<String> getDnsTestAnswers() throws WrappedException;
    long getDnsStatReportRemainingMillis();
    String getFirstName();
    boolean hasConfiguration();
    void onRotateKeyResponse(CasRotateKeyResponse response);
    String getCustomerId() throws WrappedException;
    EntitlementParams loadRegistrationInfo() throws WrappedException;
    void markDnsStatReported();
    void onRegisterResponse(CasRegisterResponse response);
    String getAuthNKey() throws WrappedException;
    void clearAuthZToken();
    void setProviderGood(boolean providerGood);
    void onConfigurationResponse(CasConfigurationResponse response);
    boolean hasLocalDomains();
    void setUserName(String firstName, String lastName);
    void saveRegistrationInfo(EntitlementParams params);
    /**
     * May throw when the provider has no probes to offer.
     */
    Set<String> getDnsProbes() throws WrappedException;

    void clearRegistration();
}
