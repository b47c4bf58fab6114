/*
 * Answers every SpsAuthApi query with a fixed value and ignores every notification, so code
 * written against that interface can run with nothing registered, configured or authorized. The
 * class holds no fields, so calls may come in any order and each one returns the same result every
 * time; setters, save calls and response handlers leave later reads unchanged. Most getters give
 * null, false or 0, and the only two that return true are isUserToggleEnabled and
 * isDnsStatReportDue.
 */
package app.cas.stub;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;

import app.deeplink.EntitlementParams;
import app.prefs.ResultCallback;
import app.sps.auth.SpsAuthApi;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

public class NullCasListener implements SpsAuthApi {

    /**
     * Reports no token, which matches getAuthZToken returning null and clearAuthZToken having
     * nothing to clear.
     */
    @Override
    public boolean hasAuthZToken() {
        return false;
    }

    @Override
    public boolean onOffNetTestError(Exception error) {
        return false;
    }

    @Override
    public String getLastName() {
        return null;
    }

    /**
     * The callback is dropped without being stored or invoked, so anything waiting on it never
     * receives a result.
     */
    @Override
    public void addReadyCallback(ResultCallback<Void> cb) {

    }

    @Override
    public void onAuthorizeResponse(CasAuthorizeResponse response) {

    }

    @Override
    public int getDetectionRetryInterval() {
        return 0;
    }

    @Override
    public boolean isUserToggleEnabled() {
        // One of only two true answers: user toggling counts as enabled even though isRegistered
        // and hasConfiguration are false.
        return true;
    }

    @Override
    public boolean isBlockedAddress(InetSocketAddress address) {
        return false;
    }

    @Override
    public String getAuthNKeyId() {
        return null;
    }

    @Override
    public boolean isLocalDomain(String dnsName) {
        return false;
    }

    /**
     * Returns null rather than an empty set for either value of os; getSha2Pins, getDnsTestAnswers
     * and getDnsProbes likewise return null.
     */
    @Override
    public Set<String> getResolvedHosts(boolean os) {
        return null;
    }

    @Override
    public long getEventReportRemainingMillis() {
        return 0;
    }

    /**
     * Reports no event as due even though getEventReportRemainingMillis gives 0, and
     * markEventReported has nothing to reset.
     */
    @Override
    public boolean isEventReportDue() {
        return false;
    }

    @Override
    public boolean isAuthZTokenRefreshDue() {
        return false;
    }

    @Override
    public void markEventReported() {

    }

    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public String getConfigVersion() {
        return null;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public EntitlementParams getRegistrationInfo() {
        return null;
    }

    @Override
    public String getAuthZToken() {
        return null;
    }

    @Override
    public boolean isConfigRefreshDue() {
        return false;
    }

    @Override
    public String getDnsHostname() {
        return null;
    }

    @Override
    public void onClosed() {

    }

    @Override
    public boolean handleOffNetTest(TestOffNetResponse response) {
        return false;
    }

    /**
     * As with addReadyCallback, the DNS callback is discarded, so no address list is ever
     * delivered.
     */
    @Override
    public void addDnsCallback(ResultCallback<List<InetAddress>> cb) {

    }

    @Override
    public String getSoftwareVersion() {
        return null;
    }

    @Override
    public String getPlatformVersion() {
        return null;
    }

    @Override
    public boolean isRegistered() {
        return false;
    }

    /**
     * Always true, and markDnsStatReported changes nothing, so a caller that reports, marks and
     * checks again sees the stat report as due every time, with 0 millis remaining.
     */
    @Override
    public boolean isDnsStatReportDue() {
        return true;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public String getDnsTestName() {
        return null;
    }

    @Override
    public boolean isProviderGood() {
        return false;
    }

    @Override
    public String getAuthNKeyType() {
        return null;
    }

    @Override
    public String getProxyHostname() {
        return null;
    }

    @Override
    public Set<String> getSha2Pins() {
        return null;
    }

    @Override
    public Set<String> getDnsTestAnswers() {
        return null;
    }

    @Override
    public long getDnsStatReportRemainingMillis() {
        return 0;
    }

    @Override
    public String getFirstName() {
        return null;
    }

    @Override
    public boolean hasConfiguration() {
        return false;
    }

    @Override
    public void onRotateKeyResponse(CasRotateKeyResponse response) {

    }

    @Override
    public String getCustomerId() {
        return null;
    }

    /**
     * Returns null even after saveRegistrationInfo, because the save keeps nothing.
     */
    @Override
    public EntitlementParams loadRegistrationInfo() {
        return null;
    }

    @Override
    public void markDnsStatReported() {

    }

    @Override
    public void onRegisterResponse(CasRegisterResponse response) {

    }

    @Override
    public String getAuthNKey() {
        return null;
    }

    @Override
    public void clearAuthZToken() {

    }

    @Override
    public void setProviderGood(boolean good) {

    }

    @Override
    public void onConfigurationResponse(CasConfigurationResponse configurationResponse) {

    }

    @Override
    public boolean hasLocalDomains() {
        return false;
    }

    /**
     * Both names are discarded, so getFirstName and getLastName keep returning null.
     */
    @Override
    public void setUserName(String firstName, String lastName) {

    }

    @Override
    public void saveRegistrationInfo(EntitlementParams registrationInfo) {

    }

    @Override
    public Set<String> getDnsProbes() {
        return null;
    }

    @Override
    public void clearRegistration() {

    }
}
