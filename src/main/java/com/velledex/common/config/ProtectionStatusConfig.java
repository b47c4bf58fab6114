/*
 * Holds a flat snapshot of protection status: eleven flags plus service state, connection type,
 * display text, sub-status and network id. The no-argument constructor with setters fills it piece
 * by piece, while the two-argument constructor copies every reading from a ProtectionStatusSource
 * in one pass and asks a FeatureController for the derived text and sub-status. equals and
 * hashCode compare and hash all sixteen fields, so two snapshots are equal only when every reading
 * matches. validate accepts any combination of values.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ServiceState2;
import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.di.ProtectionStatus;
import f.g.setup.ProtectionStatusSource;
import app.setup.model.FeatureController;

public class ProtectionStatusConfig implements MoboConfigBase {
	/**
	 * Each boolean field starts false and each object field starts null until a setter or the
	 * source constructor assigns it. equals and hashCode treat these defaults like any other
	 * value.
	 */
	private boolean isProtected = false;
	private boolean isOnNet = false;
	private boolean isOffNet = false;
	private boolean isProviderGood = false;
	private boolean isRegistered = false;
	private boolean isSuspended = false;
	private boolean isVPNProfileRevoked = false;
	private boolean isUserDisabled = false;
	private boolean isHotspotEnabled = false;
	private boolean isOtherVpnActive = false;
	/**
	 * When built from a source this holds the source's redirecting state, the same value used to
	 * derive protectionStatusText and unprotectedSubStatus.
	 */
	private ServiceState2 state;
	private ConnectionType connectionType;
	private String protectionStatusText;
	private ProtectionStatus unprotectedSubStatus;
	private String protectedNetworkId;
	/**
	 * isCaptive has a getter but no setter, so only the source constructor can make it true.
	 */
	private boolean isCaptive = false;

	/**
	 * Leaves every field at its default, so callers fill only the parts they need through the
	 * setters.
	 */
	public ProtectionStatusConfig() {
	}

	@Override
	public boolean equals(Object o) {
		// instanceof fails for null, so null returns false before the identity shortcut is
		// reached. Subclass instances also pass this check.
		if (!(o instanceof ProtectionStatusConfig)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		ProtectionStatusConfig rhs = (ProtectionStatusConfig) o;
		// Each append compares one pair of fields. The list covers all sixteen fields in the same
		// order as hashCode, so a new field must be added in both places.
		EqualsBuilder builder = new EqualsBuilder();
		builder.append(isProtected, rhs.isProtected);
		builder.append(isOnNet, rhs.isOnNet);
		builder.append(isOffNet, rhs.isOffNet);
		builder.append(isProviderGood, rhs.isProviderGood);
		builder.append(isRegistered, rhs.isRegistered);
		builder.append(isSuspended, rhs.isSuspended);
		builder.append(isVPNProfileRevoked, rhs.isVPNProfileRevoked);
		builder.append(isUserDisabled, rhs.isUserDisabled);
		builder.append(isHotspotEnabled, rhs.isHotspotEnabled);
		builder.append(isOtherVpnActive, rhs.isOtherVpnActive);
		builder.append(state, rhs.state);
		builder.append(connectionType, rhs.connectionType);
		builder.append(protectionStatusText, rhs.protectionStatusText);
		builder.append(unprotectedSubStatus, rhs.unprotectedSubStatus);
		builder.append(protectedNetworkId, rhs.protectedNetworkId);
		builder.append(isCaptive, rhs.isCaptive);
		return builder.isEqual;
	}

	/**
	 * @return the connectionType
	 */
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * @return the protectedNetworkId
	 */
	public String getProtectedNetworkId() {
		return protectedNetworkId;
	}

	/**
	 * @return the protectionStatusText
	 */
	public String getProtectionStatusText() {
		return protectionStatusText;
	}

	/**
	 * @return the state
	 */
	public ServiceState2 getState() {
		return state;
	}

	/**
	 * @return the unprotectedSubStatus
	 */
	public ProtectionStatus getUnprotectedSubStatus() {
		return unprotectedSubStatus;
	}

	@Override
	public int hashCode() {
		// Feeds the same sixteen fields in the same order as equals, starting the builder from 17
		// and 31, so objects that are equal field by field give the same total.
		HashBuilder builder = new HashBuilder(17, 31);
		builder.append(isProtected);
		builder.append(isOnNet);
		builder.append(isOffNet);
		builder.append(isProviderGood);
		builder.append(isRegistered);
		builder.append(isSuspended);
		builder.append(isVPNProfileRevoked);
		builder.append(isUserDisabled);
		builder.append(isHotspotEnabled);
		builder.append(isOtherVpnActive);
		builder.append(state);
		builder.append(connectionType);
		builder.append(protectionStatusText);
		builder.append(unprotectedSubStatus);
		builder.append(protectedNetworkId);
		builder.append(isCaptive);
		return builder.total;
	}

	/**
	 * @return the isCaptive
	 */
	public boolean isCaptive() {
		return isCaptive;
	}

	/**
	 * @return the isHotspotEnabled
	 */
	public boolean isHotspotEnabled() {
		return isHotspotEnabled;
	}

	/**
	 * @return the isOffNet
	 */
	public boolean isOffNet() {
		return isOffNet;
	}

	/**
	 * @return the isOnNet
	 */
	public boolean isOnNet() {
		return isOnNet;
	}

	/**
	 * @return the isOtherVpnActive
	 */
	public boolean isOtherVpnActive() {
		return isOtherVpnActive;
	}

	/**
	 * @return the isProtected
	 */
	public boolean isProtected() {
		return isProtected;
	}

	/**
	 * @return the isProviderGood
	 */
	public boolean isProviderGood() {
		return isProviderGood;
	}

	/**
	 * @return the isRegistered
	 */
	public boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * @return the isSuspended
	 */
	public boolean isSuspended() {
		return isSuspended;
	}

	/**
	 * @return the isUserDisabled
	 */
	public boolean isUserDisabled() {
		return isUserDisabled;
	}

	/**
	 * @return the isVPNProfileRevoked
	 */
	public boolean isVPNProfileRevoked() {
		return isVPNProfileRevoked;
	}

	/**
	 * @param connectionType
	 *            the connectionType to set
	 */
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * @param isHotspotEnabled
	 *            the isHotspotEnabled to set
	 */
	public void setHotspotEnabled(boolean isHotspotEnabled) {
		this.isHotspotEnabled = isHotspotEnabled;
	}

	/**
	 * @param isOffNet
	 *            the isOffNet to set
	 */
	public void setOffNet(boolean isOffNet) {
		this.isOffNet = isOffNet;
	}

	/**
	 * @param isOnNet
	 *            the isOnNet to set
	 */
	public void setOnNet(boolean isOnNet) {
		this.isOnNet = isOnNet;
	}

	/**
	 * @param isOtherVpnActive
	 *            the isOtherVpnActive to set
	 */
	public void setOtherVpnActive(boolean isOtherVpnActive) {
		this.isOtherVpnActive = isOtherVpnActive;
	}

	/**
	 * @param isProtected
	 *            the isProtected to set
	 */
	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	/**
	 * @param protectedNetworkId
	 *            the protectedNetworkId to set
	 */
	public void setProtectedNetworkId(String protectedNetworkId) {
		this.protectedNetworkId = protectedNetworkId;
	}

	/**
	 * @param protectionStatusText
	 *            the protectionStatusText to set
	 */
	public void setProtectionStatusText(String protectionStatusText) {
		this.protectionStatusText = protectionStatusText;
	}

	/**
	 * @param isProviderGood
	 *            the isProviderGood to set
	 */
	public void setProviderGood(boolean isProviderGood) {
		this.isProviderGood = isProviderGood;
	}

	/**
	 * @param isRegistered
	 *            the isRegistered to set
	 */
	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(ServiceState2 state) {
		this.state = state;
	}

	/**
	 * @param isSuspended
	 *            the isSuspended to set
	 */
	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	/**
	 * @param unprotectedSubStatus
	 *            the unprotectedSubStatus to set
	 */
	public void setUnprotectedSubStatus(ProtectionStatus unprotectedSubStatus) {
		this.unprotectedSubStatus = unprotectedSubStatus;
	}

	/**
	 * @param isUserDisabled
	 *            the isUserDisabled to set
	 */
	public void setUserDisabled(boolean isUserDisabled) {
		this.isUserDisabled = isUserDisabled;
	}

	/**
	 * @param isVPNProfileRevoked
	 *            the isVPNProfileRevoked to set
	 */
	public void setVPNProfileRevoked(boolean isVPNProfileRevoked) {
		this.isVPNProfileRevoked = isVPNProfileRevoked;
	}

	/**
	 * Copies each reading from the source, renaming a few: the hotspot flag comes from
	 * isHotspotActive, the other-VPN flag from isOtherVpnEnabled, and state from
	 * getRedirectingState. Both arguments are dereferenced at once, so a null argument throws
	 * NullPointerException.
	 */
	public ProtectionStatusConfig(FeatureController featureController, ProtectionStatusSource protectionStatusSource) {
		this.isProtected = protectionStatusSource.isProtected();
		this.isOnNet = protectionStatusSource.isOnNet();
		this.isOffNet = protectionStatusSource.isOffNet();
		this.isProviderGood = protectionStatusSource.isProviderGood();
		this.isRegistered = protectionStatusSource.isRegistered();
		this.isSuspended = protectionStatusSource.isSuspended();
		this.isVPNProfileRevoked = protectionStatusSource.isVpnProfileRevoked();
		this.isUserDisabled = protectionStatusSource.isUserDisabled();
		this.isHotspotEnabled = protectionStatusSource.isHotspotActive();
		this.isOtherVpnActive = protectionStatusSource.isOtherVpnEnabled();
		this.state = protectionStatusSource.getRedirectingState();
		this.connectionType = protectionStatusSource.getConnectionType();
		// The display text depends on both connection type and redirecting state, while the
		// sub-status on the next line depends on the redirecting state alone. Both are read again
		// from the source rather than taken from the fields just set.
		this.protectionStatusText = featureController.getDisplayName(protectionStatusSource.getConnectionType(), protectionStatusSource.getRedirectingState());
		this.unprotectedSubStatus = featureController.getFeatureState(protectionStatusSource.getRedirectingState());
		this.protectedNetworkId = protectionStatusSource.getProtectedNetworkId();
		this.isCaptive = protectionStatusSource.isCaptiveNetwork();
	}

	/**
	 * Performs no checks, so any combination is accepted, including on-net and off-net both true.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
	}

}
