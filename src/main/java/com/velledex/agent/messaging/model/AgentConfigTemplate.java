/*
 * Holds one agent configuration as a serializable set of feature flags plus a cache mode, each
 * field starting at a fixed default and changed only through its setter. equals and hashCode both
 * read the same fourteen fields, so two templates with matching flags and the same cacheMode
 * compare equal and hash alike. toString renders every field for logging.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable {
	/**
	 * Fixed serial version; keep it when fields change so that serialized templates still
	 * deserialize, since a mismatch makes deserialization fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -5663391914698298094L;
	//defaults
	private boolean offline = true;
	private boolean siteSyncEnabled = true;
	private boolean guiCategoryEnabled = true;
	private boolean guiEnabled = true;
	private boolean ieToolbarEnabled = true;
	private boolean systrayEnabled = true;
	private boolean readingListEnabled = true;
	private boolean readingListSyncEnabled = true;
	private boolean readingListGuiEnabled = true;
	/**
	 * The only flags besides encryptCache and clientsDisabled that start false; every other
	 * boolean defaults to true.
	 */
	private boolean isConfirmPwUpdate = false;
	private boolean statsEnabled = true;
	private boolean encryptCache = false;

	/**
	 * Starts as STANDARD rather than null, so a new template always has a cache mode until
	 * setCacheMode is given null.
	 */
	private CacheMode cacheMode = CacheMode.STANDARD;

	/**
	 * Named in the negative, unlike the other flags, so its default false means clients are not
	 * disabled.
	 */
	private boolean clientsDisabled = false;


	/**
	 * Checks the fields one by one and returns false at the first difference; any field added to
	 * the class must also be added here and in hashCode, or equal objects could hash differently.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// template even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		AgentConfigTemplate other = (AgentConfigTemplate) obj;
		// Compared with != by reference, which gives value equality for enum constants; a null
		// cacheMode equals only another null.
		if (cacheMode != other.cacheMode)
			return false;
		if (encryptCache != other.encryptCache)
			return false;
		if (guiCategoryEnabled != other.guiCategoryEnabled)
			return false;
		if (guiEnabled != other.guiEnabled)
			return false;
		if (ieToolbarEnabled != other.ieToolbarEnabled)
			return false;
		if (isConfirmPwUpdate != other.isConfirmPwUpdate)
			return false;
		if (offline != other.offline)
			return false;
		if (siteSyncEnabled != other.siteSyncEnabled)
			return false;
		if (readingListEnabled != other.readingListEnabled)
			return false;
		if (readingListGuiEnabled != other.readingListGuiEnabled)
			return false;
		if (readingListSyncEnabled != other.readingListSyncEnabled)
			return false;
		if (statsEnabled != other.statsEnabled)
			return false;
		if(systrayEnabled != other.systrayEnabled)
			return false;
		if(clientsDisabled != other.clientsDisabled)
			return false;
		return true;
	}

	public CacheMode getCacheMode() {
		return cacheMode;
	}

	/**
	 * Folds each field into result as result = 31 * result + h, where h is 1231 for true and 1237
	 * for false, the same values Boolean.hashCode uses; for example, with a true first boolean, 31
	 * * 1 + 1231 = 1262 before the next step.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null cacheMode adds 0 instead of throwing, which matches equals treating two nulls as
		// equal.
		result = prime * result + ((cacheMode == null) ? 0 : cacheMode.hashCode());
		result = prime * result + (encryptCache ? 1231 : 1237);
		result = prime * result + (guiCategoryEnabled ? 1231 : 1237);
		result = prime * result + (guiEnabled ? 1231 : 1237);
		result = prime * result + (ieToolbarEnabled ? 1231 : 1237);
		result = prime * result + (isConfirmPwUpdate ? 1231 : 1237);
		result = prime * result + (offline ? 1231 : 1237);
		result = prime * result + (siteSyncEnabled ? 1231 : 1237);
		result = prime * result + (readingListEnabled ? 1231 : 1237);
		result = prime * result + (readingListGuiEnabled ? 1231 : 1237);
		result = prime * result + (readingListSyncEnabled ? 1231 : 1237);
		result = prime * result + (statsEnabled ? 1231 : 1237);
		result = prime * result + (systrayEnabled ? 1231 : 1237);
		result = prime * result + (clientsDisabled ? 1231 : 1237);
		return result;
	}

	public boolean isClientsDisabled() {
		return clientsDisabled;
	}

	public boolean isConfirmPwUpdate() {
		return isConfirmPwUpdate;
	}

	public boolean isEncryptCache() {
		return encryptCache;
	}

	public boolean isGuiCategoryEnabled() {
		return guiCategoryEnabled;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}

	public boolean isIeToolbarEnabled() {
		return ieToolbarEnabled;
	}


	public boolean isOffline() {
		return offline;
	}

	public boolean isReadingListEnabled() {
		return readingListEnabled;
	}

	public boolean isReadingListGuiEnabled() {
		return readingListGuiEnabled;
	}

	public boolean isReadingListSyncEnabled() {
		return readingListSyncEnabled;
	}

	public boolean isSiteSyncEnabled() {
		return siteSyncEnabled;
	}

	public boolean isStatsEnabled() {
		return statsEnabled;
	}

	public boolean isSystrayEnabled() {
		return systrayEnabled;
	}

	public void setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
	}

	public void setClientsDisabled(boolean clientsDisabled) {
		this.clientsDisabled = clientsDisabled;
	}

	public void setConfirmPwUpdate(boolean isConfirmPwUpdate) {
		this.isConfirmPwUpdate = isConfirmPwUpdate;
	}

	public void setEncryptCache(boolean encryptCache) {
		this.encryptCache = encryptCache;
	}

	public void setGuiCategoryEnabled(boolean guiCategoryEnabled) {
		this.guiCategoryEnabled = guiCategoryEnabled;
	}

	public void setGuiEnabled(boolean guiEnabled) {
		this.guiEnabled = guiEnabled;
	}

	public void setIeToolbarEnabled(boolean ieToolbarEnabled) {
		this.ieToolbarEnabled = ieToolbarEnabled;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setReadingListEnabled(boolean readingListEnabled) {
		this.readingListEnabled = readingListEnabled;
	}

	public void setReadingListGuiEnabled(boolean readingListGuiEnabled) {
		this.readingListGuiEnabled = readingListGuiEnabled;
	}

	public void setReadingListSyncEnabled(boolean readingListSyncEnabled) {
		this.readingListSyncEnabled = readingListSyncEnabled;
	}

	public void setSiteSyncEnabled(boolean siteSyncEnabled) {
		this.siteSyncEnabled = siteSyncEnabled;
	}

	public void setStatsEnabled(boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public void setSystrayEnabled(boolean systrayEnabled) {
		this.systrayEnabled = systrayEnabled;
	}

	/**
	 * Lists the fields in a different order from their declarations; the output is for reading
	 * only, and no method here parses it.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AgentConfigTemplate[");
		builder.append("offline=");
		builder.append(offline);
		builder.append(", ");
		builder.append("guiEnabled=");
		builder.append(guiEnabled);
		builder.append(", ");
		builder.append("ieToolbarEnabled=");
		builder.append(ieToolbarEnabled);
		builder.append(", ");
		builder.append("systrayEnabled=");
		builder.append(systrayEnabled);
		builder.append(", ");
		builder.append("isConfirmPwUpdate=");
		builder.append(isConfirmPwUpdate);
		builder.append(", ");
		builder.append("statsEnabled=");
		builder.append(statsEnabled);
		builder.append(", ");
		builder.append("siteSyncEnabled=");
		builder.append(siteSyncEnabled);
		builder.append(", ");
		builder.append("readingListEnabled=");
		builder.append(readingListEnabled);
		builder.append(", ");
		builder.append("readingListSyncEnabled=");
		builder.append(readingListSyncEnabled);
		builder.append(", ");
		builder.append("readingListGuiEnabled=");
		builder.append(readingListGuiEnabled);
		builder.append(", ");
		builder.append("guiCategoryEnabled=");
		builder.append(guiCategoryEnabled);
		builder.append(", , ");
		builder.append("cacheMode=");
		builder.append(cacheMode);
		builder.append(", ");
		builder.append("encryptCache=");
		builder.append(encryptCache);
		builder.append(", ");
		builder.append("clientsDisabled=");
		builder.append(clientsDisabled);
		builder.append("]");
		return builder.toString();
	}
}
