/*
 * Carries one registration attempt: how activation was given, the input itself, the outcome flag,
 * an error text, device and network ids, and the creation time. validate accepts any values.
 */
package com.velledex.common.config;

import app.util.StringUtils;

public class RegistrationConfig implements MoboConfigBase {
	private ActivationType activationType;
	private String activationInput;
	/**
	 * Stamped once at construction and final, so every constructor records when the object was
	 * made, in epoch milliseconds.
	 */
	private final long timestamp = System.currentTimeMillis();
	private String protectedNetworkId;
	private boolean isRegistered;
	private String deviceId;
	private String error;

	public enum ActivationType {
		PLAIN_TEXT, URL
	}

	public String getActivationInput() {
		return activationInput;
	}

	public ActivationType getActivationType() {
		return activationType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getError() {
		return error;
	}

	public String getProtectedNetworkId() {
		return protectedNetworkId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean hasActivationValues() {
		// Because of the second test, any non-null activationInput returns true, even an empty
		// one.
		return !StringUtils.isEmpty(activationInput) || activationInput != null;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public void setActivationInput(String activationInput) {
		this.activationInput = activationInput;
	}

	public void setActivationType(ActivationType activationType) {
		this.activationType = activationType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setProtectedNetworkId(String protectedNetworkId) {
		this.protectedNetworkId = protectedNetworkId;
	}

	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	public RegistrationConfig() {
		super();
	}

	/**
	 * Chains to the no-argument constructor, so the timestamp is set before the outcome is
	 * recorded.
	 */
	public RegistrationConfig(boolean isRegistered, String error) {
		this();
		this.error = error;
		this.isRegistered = isRegistered;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}

}
