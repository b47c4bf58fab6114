/*
 * Collects an agent's environment details (identifiers, client and runtime versions, OS, license
 * entries, per-site accounts, preferences and a file size) as a Serializable bean filled through
 * setters, and renders them as a multi-line text report in dumpInfo. Nothing is checked when a
 * value is set. dumpInfo handles null license info, accounts and preferences by printing a
 * placeholder or skipping the section, while any other null string field prints as the text null.
 */
package com.velledex.agent.messaging;

import account.store.Account2;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;

import java.io.Serializable;
import java.util.Map;

public class MoboSystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String agentGuid;
	private String ownerGuid;
	private String clientVersion;
	private String javaVersion;
	private long odbSize;
	private String ieVersion;
	private String loginUserName;
	private String osArch;
	private String osName;
	private String osVersion;
	private String officeVersion;
	private Map<String, String> licenseInfo;
	/**
	 * The getter and setter pass this array reference through unchanged, so changes a caller makes
	 * to the array show up in this object.
	 */
	private Account2[] accounts;
	private AgentPreferences preferences;

	/**
	 * Builds the report in a fixed order: identity and client version, license entries, OS and
	 * runtime versions, one block per site, an optional cache-encryption line, then the ODB file
	 * size. With only agentGuid set to A1, the report starts with Agent Guid: A1 and then Owner
	 * Guid: null, because StringBuilder.append writes a null String as null.
	 */
	public String dumpInfo() {
		StringBuilder builder = new StringBuilder("Agent Guid: ");
		builder.append(agentGuid).append("\n").append("Owner Guid: ");
		builder.append(ownerGuid).append("\n").append("Client Verrsion: ");
		builder.append(clientVersion).append("\n").append("License Info: \n");
		// A null map prints - N/A under the header, but an empty map prints no entry lines.
		// Entries follow the map's own iteration order, so key seats with value 5 gives the line "
		// seats: 5".
		if (licenseInfo != null) {
			for (Map.Entry<String, String> entry : licenseInfo.entrySet()) {
				builder.append(" ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
		} else {
			builder.append("- N/A\n");
		}
		builder.append("\n");
		// Only the user name turns null into an empty string; the OS and version lines below print
		// null when unset.
		builder.append("Username: ").append(loginUserName == null ? "" : loginUserName).append("\n").append("OS Name: ");
		builder.append(osName).append("\n").append("OS Arch: ");
		builder.append(osArch).append("\n").append("OS Version: ");
		builder.append(osVersion).append("\n").append("Java Version: ");
		builder.append(javaVersion).append("\n").append("IE Version: ");
		builder.append(ieVersion).append("\n").append("Office Version: ");
		builder.append(officeVersion).append("\n").append("\n").append("Sites\n");
		// A null array leaves the Sites header with no entries. Elements are not checked, so a
		// null element throws NullPointerException at account.url.
		if (accounts != null) {
			for (Account2 account : accounts) {
				builder.append("- Url: ").append(account.url).append("\n").append("  Cache Size: ");
				builder.append(account.cacheSize).append("\n");
				String appType = null;
				try {
					// The WrappedException is swallowed so one site cannot abort the whole report;
					// that site's App Type line then reads null.
					appType = account.getAppType();
				} catch (WrappedException e) {
					// app type stays null
				}
				builder.append("  App Type: ").append(appType).append("\n");
				builder.append("  Auth Required: ").append(account.isLocal()).append("\n");
				builder.append("  Last Sync Status: ");
				// no status of the last sync is available
				try {
					throw new WrappedException("No status for last sync");
				} catch (WrappedException e) {
					builder.append("N/A");
				}
				builder.append("\n");
			}
		}
		// Without preferences, both the Cache encrypted line and the blank line before it are left
		// out.
		if (preferences != null) {
			builder.append("\n");
			builder.append("Cache encrypted: ").append(preferences.cacheEncrypted).append("\n");
		}
		builder.append("\n");
		// odbSize is a primitive, so it prints 0 when never set.
		builder.append("ODB File Size: ").append(odbSize).append("\n");
		return builder.toString();
	}

	public Account2[] getAccounts() {
		return accounts;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getIeVersion() {
		return ieVersion;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public Map<String, String> getLicenseInfo() {
		return licenseInfo;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public long getOdbSize() {
		return odbSize;
	}

	public String getOfficeVersion() {
		return officeVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getOwnerGuid() {
		return ownerGuid;
	}

	public AgentPreferences getPreferences() {
		return preferences;
	}

	public void setAccounts(Account2[] accounts) {
		this.accounts = accounts;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setIeVersion(String ieVersion) {
		this.ieVersion = ieVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public void setLicenseInfo(Map<String, String> licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public void setOdbSize(long odbSize) {
		this.odbSize = odbSize;
	}

	public void setOfficeVersion(String officeVersion) {
		this.officeVersion = officeVersion;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}

	public void setPreferences(AgentPreferences preferences) {
		this.preferences = preferences;
	}
}
