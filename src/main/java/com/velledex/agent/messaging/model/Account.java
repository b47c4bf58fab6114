/*
 * Holds one site account's configuration as a Serializable bean: identifiers, URL matching
 * options, user permission flags, authentication options, connectivity-test settings, a cache
 * limit and URL expiration patterns. Every field is private and reached through a plain getter and
 * setter that store or return the value with no checks. toString renders all fields on one line.
 * Boolean flags start false, numeric fields start at 0 and object fields start null until set.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the two kinds of connectivity test held in _testType; _testType can also be null,
	 * since nothing sets a default.
	 */
	public static enum ConnectTestType {
		TCP, HTTP
	};

	/**
	 * Both identifiers are primitive longs, so an unset value reads as 0 rather than null.
	 */
	private long _siteConfigOid;
	private long _serverOid;
	private boolean _enabled;
	private String _url;
	private String _name;
	private boolean _isAccountTemplate;
	/**
	 * These flags are stored independently; setting _isUrlRegEx neither changes nor validates
	 * _url.
	 */
	private boolean _isUrlRegEx;
	private boolean _isAutoBaseUrl;
	/**
	 * The explicit false equals the Java default for boolean, so these initializers do not change
	 * the starting values.
	 */
	private boolean _isUserDisableable = false;
	private boolean _isUserSyncable = false;
	private boolean _isUserEditable;

	/**
	 * The list reference is stored and returned as given, so a caller's later changes to the list
	 * are visible through this object.
	 */
	private List<String> _hostAliases;
	private String _appTypeForce;

	/**
	 * toString labels this field and _viewSeq as version= and viewSeq=, without the underscore
	 * used in most other labels.
	 */
	private int version;
	private int _viewSeq;

	private boolean _isUserCanEditConnectivity = false;
	private boolean _isUserCanEditSyncSchedule = false;
	private boolean _isUserCanEditLocation = false;
	private boolean _isUserCanEditCacheDetails = false;
	private boolean _isUserCanPurgeCache = false;

	/**
	 * _isPwRequired, _isIwaEnabled and the form-based flags are separate booleans; no setter here
	 * clears one when another is turned on.
	 */
	private boolean _isPwRequired;

	private boolean _isIwaEnabled;

	private boolean _isUseFormBasedAuth;
	/**
	 * _isUseFormBasedAuth and _isFormBasedAuth have separate accessors, setUseFormBasedAuth and
	 * setFormBasedAuth, so each must be set on its own.
	 */
	private boolean _isFormBasedAuth;
	private String _formBasedAuthConfigName;
	private boolean _testModeAuto;
	private int _testInterval;
	private int _testTimeout;
	/**
	 * setTestType neither checks nor clears _testTcpPort or _testHttpUrl, so both may hold values
	 * whatever type is chosen.
	 */
	private ConnectTestType _testType;
	/**
	 * This is a boxed Integer so the port can be null when unset; unboxing a null getTestTcpPort()
	 * result into an int throws NullPointerException.
	 */
	private Integer _testTcpPort;
	private String _testHttpUrl;
	/**
	 * No setter bounds this value, so zero or negative values are kept as given.
	 */
	private int _cacheMax;
	/**
	 * For Java serialization of an Account, the runtime list and its UrlExpiration elements must
	 * be Serializable when non-null.
	 */
	private List<UrlExpiration> expirationPatterns;

	public String getAppTypeForce() {
		return _appTypeForce;
	}

	public int getCacheMax() {
		return _cacheMax;
	}

	public List<UrlExpiration> getExpirationPatterns() {
		return expirationPatterns;
	}

	public String getFormBasedAuthConfigName() {
		return _formBasedAuthConfigName;
	}

	public List<String> getHostAliases() {
		return _hostAliases;
	}

	public String getName() {
		return _name;
	}

	public long getServerOid() {
		return _serverOid;
	}

	public long getSiteConfigOid() {
		return _siteConfigOid;
	}

	public String getTestHttpUrl() {
		return _testHttpUrl;
	}

	public int getTestInterval() {
		return _testInterval;
	}

	public Integer getTestTcpPort() {
		return _testTcpPort;
	}

	public int getTestTimeout() {
		return _testTimeout;
	}

	public ConnectTestType getTestType() {
		return _testType;
	}

	public String getUrl() {
		return _url;
	}

	public int getVersion() {
		return version;
	}

	public int getViewSeq() {
		return _viewSeq;
	}

	public boolean isAccountTemplate() {
		return _isAccountTemplate;
	}

	public boolean isAutoBaseUrl() {
		return _isAutoBaseUrl;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isFormBasedAuth() {
		return _isFormBasedAuth;
	}

	public boolean isIwaEnabled() {
		return _isIwaEnabled;
	}

	public boolean isPwRequired() {
		return _isPwRequired;
	}

	public boolean isTestModeAuto() {
		return _testModeAuto;
	}

	public boolean isUrlRegEx() {
		return _isUrlRegEx;
	}

	public boolean isUseFormBasedAuth() {
		return _isUseFormBasedAuth;
	}

	public boolean isUserCanEditCacheDetails() {
		return _isUserCanEditCacheDetails;
	}

	public boolean isUserCanEditConnectivity() {
		return _isUserCanEditConnectivity;
	}

	public boolean isUserCanEditLocation() {
		return _isUserCanEditLocation;
	}

	public boolean isUserCanEditSyncSchedule() {
		return _isUserCanEditSyncSchedule;
	}

	public boolean isUserCanPurgeCache() {
		return _isUserCanPurgeCache;
	}

	public boolean isUserDisableable() {
		return _isUserDisableable;
	}

	public boolean isUserEditable() {
		return _isUserEditable;
	}

	public boolean isUserSyncable() {
		return _isUserSyncable;
	}

	public void setAccountTemplate(boolean isAccountTemplate) {
		this._isAccountTemplate = isAccountTemplate;
	}

	public void setAppTypeForce(String appTypeForce) {
		_appTypeForce = appTypeForce;
	}

	public void setAutoBaseUrl(boolean isAutoBaseUrl) {
		this._isAutoBaseUrl = isAutoBaseUrl;
	}

	public void setCacheMax(int cacheMax) {
		this._cacheMax = cacheMax;
	}

	public void setEnabled(boolean isEnabled) {
		this._enabled = isEnabled;
	}

	public void setExpirationPatterns(List<UrlExpiration> expirationPatterns) {
		this.expirationPatterns = expirationPatterns;
	}

	public void setFormBasedAuth(boolean isFormBasedAuth) {
		this._isFormBasedAuth = isFormBasedAuth;
	}

	public void setFormBasedAuthConfigName(String formBasedAuthConfigName) {
		this._formBasedAuthConfigName = formBasedAuthConfigName;
	}

	public void setHostAliases(List<String> hostAliases) {
		this._hostAliases = hostAliases;
	}

	public void setIwaEnabled(boolean isIwaEnabled) {
		this._isIwaEnabled = isIwaEnabled;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setPwRequired(boolean isPwRequired) {
		this._isPwRequired = isPwRequired;
	}

	public void setServerOid(long serverOid) {
		this._serverOid = serverOid;
	}

	public void setSiteConfigOid(long siteConfigOid) {
		this._siteConfigOid = siteConfigOid;
	}

	public void setTestHttpUrl(String testHttpUrl) {
		this._testHttpUrl = testHttpUrl;
	}

	public void setTestInterval(int testInterval) {
		this._testInterval = testInterval;
	}

	public void setTestModeAuto(boolean testModeAuto) {
		this._testModeAuto = testModeAuto;
	}

	public void setTestTcpPort(Integer testTcpPort) {
		this._testTcpPort = testTcpPort;
	}

	public void setTestTimeout(int testTimeout) {
		this._testTimeout = testTimeout;
	}

	public void setTestType(ConnectTestType type) {
		this._testType = type;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public void setUrlRegEx(boolean isUrlRegEx) {
		this._isUrlRegEx = isUrlRegEx;
	}

	public void setUseFormBasedAuth(boolean isUseFormBasedAuth) {
		this._isUseFormBasedAuth = isUseFormBasedAuth;
	}

	public void setUserCanEditCacheDetails(boolean userCanEditCacheDetails) {
		this._isUserCanEditCacheDetails = userCanEditCacheDetails;
	}

	public void setUserCanEditConnectivity(boolean userCanEditConnectivity) {
		this._isUserCanEditConnectivity = userCanEditConnectivity;
	}

	public void setUserCanEditLocation(boolean userCanEditLocation) {
		this._isUserCanEditLocation = userCanEditLocation;
	}

	public void setUserCanEditSyncSchedule(boolean userCanEditSyncSchedule) {
		this._isUserCanEditSyncSchedule = userCanEditSyncSchedule;
	}

	public void setUserCanPurgeCache(boolean userCanPurgeCache) {
		this._isUserCanPurgeCache = userCanPurgeCache;
	}

	public void setUserDisableable(boolean isUserDisableable) {
		this._isUserDisableable = isUserDisableable;
	}

	public void setUserEditable(boolean isUserEditable) {
		this._isUserEditable = isUserEditable;
	}

	public void setUserSyncable(boolean isUserSyncable) {
		this._isUserSyncable = isUserSyncable;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setViewSeq(int viewSeq) {
		this._viewSeq = viewSeq;
	}

	@Override
	public String toString() {
		// Builds Account[name=value, ...], printing null objects as null and lists through their
		// own toString. For example, an account with _siteConfigOid 7 and nothing else set starts
		// Account[_siteConfigOid=7, _serverOid=0, _enabled=false, _url=null. The tail from
		// _isFormBasedAuth onward is one concatenated string passed to a single append, which
		// gives the same text as chained appends.
		return new StringBuilder("Account[_siteConfigOid=")
				.append(_siteConfigOid)
				.append(", _serverOid=")
				.append(_serverOid)
				.append(", _enabled=")
				.append(_enabled)
				.append(", _url=")
				.append(_url)
				.append(", _name=")
				.append(_name)
				.append(", _isAccountTemplate=")
				.append(_isAccountTemplate)
				.append(", _isUrlRegEx=")
				.append(_isUrlRegEx)
				.append(", _isAutoBaseUrl=")
				.append(_isAutoBaseUrl)
				.append(", _hostAliases=")
				.append(_hostAliases)
				.append(", _appTypeForce=")
				.append(_appTypeForce)
				.append(", _isUserEditable=")
				.append(_isUserEditable)
				.append(", _isUserDisableable=")
				.append(_isUserDisableable)
				.append(", _isUserSyncable=")
				.append(_isUserSyncable)
				.append(", _isUserCanEditConnectivity=")
				.append(_isUserCanEditConnectivity)
				.append(", _isUserCanEditSyncSchedule=")
				.append(_isUserCanEditSyncSchedule)
				.append(", _isUserCanEditLocation=")
				.append(_isUserCanEditLocation)
				.append(", _isUserCanEditCacheDetails=")
				.append(_isUserCanEditCacheDetails)
				.append(", _isUserCanPurgeCache=")
				.append(_isUserCanPurgeCache)
				.append(", _isPwRequired=")
				.append(_isPwRequired)
				.append(", _isIwaEnabled=")
				.append(_isIwaEnabled)
				.append(", _isUseFormBasedAuth=")
				.append(_isUseFormBasedAuth)
				.append(", _isFormBasedAuth="
						+ _isFormBasedAuth
						+ ", _formBasedAuthConfigName="
						+ _formBasedAuthConfigName
						+ ", _isSyncEnabled=, _testModeAuto="
						+ _testModeAuto
						+ ", _testInterval="
						+ _testInterval
						+ ", _testTimeout="
						+ _testTimeout
						+ ", _testType="
						+ _testType
						+ ", _testTcpPort="
						+ _testTcpPort
						+ ", _testHttpUrl="
						+ _testHttpUrl
						+ ", _cacheMax="
						+ _cacheMax
						+ ", expirationPatterns=" + expirationPatterns
						+ ", version=" + version + ", viewSeq=" + _viewSeq + "]")
				.toString();
	}
}
