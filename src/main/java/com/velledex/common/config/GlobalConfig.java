package com.velledex.common.config;

import app.cache.error.WrappedException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.PreferencesApi;
import app.prefs.ServerRegion;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.trial.TrialConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "global" section of the YAML configuration: settings read by every feature. Each property
 * is a YAML key of the same name; a key left out keeps the default given here.
 */
public class GlobalConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private String logLevel = "WARN";
    private String userDir;
    /**
     * brand, partner and naiDomain default to empty strings, not null, so their getters return
     * null only after an explicit set to null.
     */
    private String brand = "";
    private String partner = "";
    private String naiDomain = "";
    /** A whole header line ("User-Agent: ...\r\n"), as the HTTP clients parse it. */
    private String userAgent = "User-Agent: Mozilla/5.0 (Linux; Android)\r\n";
    /**
     * No default: null until the YAML sets it, as are captivePortalUrlStr,
     * managementConsoleOwnerGuid and upgradeDownloadUrl.
     */
    private String modelNameOverride;
    private String captivePortalUrlStr;
    /**
     * Used with String.matches, which must match the whole user agent; the leading and trailing .*
     * let "Chrome/" sit anywhere. Example: "Mozilla/5.0 (Linux) Chrome/99 Mobile" matches, while a
     * bare "Chrome/" pattern would match only that exact string.
     */
    private String chromeUserAgentRegEx = ".*Chrome/.*";
    private String enableGpsPrompt = "";
    private String foregroundNotificationText = "";
    private String mmcClientDisableMessage = "";
    private String managementConsoleOwnerGuid;
    private String problemReportServerPostHandler = "/report";
    private String upgradeDownloadUrl;
    private String pb1;
    private String pb2;
    private String pb3;
    private String pbk;
    private String wifiExclusions;
    /**
     * Kept as text. getDataCompressionProxyForwardingConfig takes its ServerRegion as a parameter
     * rather than reading this field.
     */
    private String serverRegion = "AUTOSELECT";
    /**
     * maxKbps and debugMode hold numbers as strings; parsing them, and what a non-numeric value
     * does, is up to the reader.
     */
    private String maxKbps = "0";
    private String debugMode = "0";
    /**
     * managementConsoleAddress, downloadUrl and problemReportServerAddress have no default and
     * stay null unless set.
     */
    private String managementConsoleAddress;
    private String downloadUrl;
    private String problemReportServerAddress;
    /**
     * validate() rejects a negative count; 0 is accepted.
     */
    private int maxLogFiles = 5;
    private int proxyPort = 8080;
    private int udpPort = 20000;
    private int channelWorkers = 4;
    private int browserStatsSummaryInterval = 0;
    private int cacheWarnPercent = 90;
    /**
     * Defaults of 10 percent, with 1 percent as the lowest. validate() does not compare these two,
     * nor the account counts or sizes below, so keeping each minimum at or below its partner is up
     * to the YAML.
     */
    private int dynamicCacheTotalSizePercentDefault = 10;
    private int dynamicCacheTotalSizePercentMin = 1;
    private int dynamicCacheDefaultMaxMB = 100;
    private int dynamicCacheDomainFreshnessHours = 24;
    /**
     * The default range is 5 to 50 accounts.
     */
    private int dynamicCacheMaxAccountCount = 50;
    private int dynamicCacheMinAccountCount = 5;
    private int dynamicCacheMinSizeMB = 1;
    private int dynamicCacheMinTargetSizeMB = 10;
    private int maxSize = 500;
    private int maxServerQuotaRange = 30;
    private int managementConsoleAgentVersion = 1;
    /**
     * 80 and 443 are the standard HTTP and HTTPS ports.
     */
    private int managementConsolePort = 80;
    private int managementConsoleSSLPort = 443;
    private int maxConnectionRetries = 3;
    private int maxEventLogQueueSize = 100;
    /**
     * 3600 is one hour counted in seconds.
     */
    private int mmcMinIntervalCellular = 3600;
    private int minFreeSpaceMB = 50;
    /**
     * Held as a string, default "0". getDataCompressionProxyForwardingConfig takes
     * networksToSecure as a parameter and matches a null there as "1", not as this default.
     */
    private String networksToSecureLevel = "0";
    private int sqlimit = 100;
    /**
     * 300 seconds is five minutes.
     */
    private int secondsBeforeNewWifiSession = 300;
    private int retryPurchaseSyncTimes = 3;
    private int servicePlanCheckIntervalDays = 1;
    private int updateNotificationMaxShowTimes = 3;
    /**
     * 1000 is one second in milliseconds; this delay is an int while most others here are long.
     */
    private int vpnRestartDelay = 1000;
    private int wifiSessionsReportingPeriodDays = 30;
    private int dataUsageResourceTrackingTopSiteLimit = 10;
    private int dataUsageStatisticsCutoffDays = 90;
    private int blockedDomainsCutoffDays = 30;
    private int userStatisticsWeeks = 12;
    /**
     * 60000 is one minute in milliseconds; held as int while proxyManagerAlarmInterval, its long
     * counterpart, holds the same number.
     */
    private int connPollerAlarmInterval = 60000;
    private int problemReportServerPort = 80;
    private int testIntervalMinOffline = 60;
    /**
     * 600000 (ten minutes) with the screen off against 60000 (one minute) with it on, in
     * milliseconds: ten times fewer heartbeats while the screen is off.
     */
    private int heartbeatScreenOffInterval = 600000;
    private int heartbeatScreenOnInterval = 60000;
    private int sessionRevalidationIntervalHours = 24;
    private int freeSpaceReductionThresholdMB = 100;
    private int dataUsagePostProcessingIntervalMinutes = 60;
    private double bandwidthMultiplier = 1.0;
    /**
     * 3600000 is one hour and 30000 thirty seconds, if counted in milliseconds like the fields
     * named MS or Millis.
     */
    private long managementConsoleRequestInterval = 3600000;
    private long managementConsoleRequestTimeout = 30000;
    private long minProviderQueryInterval = 3600000;
    /**
     * 86400000 is 24 hours in milliseconds.
     */
    private long updateNotificationIntervalTime = 86400000;
    private long freePeriod = 0;
    /**
     * 3600000 milliseconds is one hour.
     */
    private long cacheUsageConsistencyCheckIntervalMS = 3600000;
    /**
     * 2592000 seconds is 30 days.
     */
    private long cacheUsageMaxLastAccessTimeAgeSeconds = 2592000;
    private long dataUsageReportingInterval = 3600000;
    /**
     * 1000 milliseconds is one second.
     */
    private long delayForShowingVpnPromptMs = 1000;
    private long dynamicCacheAllocationInterval = 3600000;
    private long dynamicCacheRankedAccountLogIntervalMS = 3600000;
    /**
     * 60000 is one minute in milliseconds.
     */
    private long internalDcpPollingDelay = 60000;
    private long proxyManagerAlarmInterval = 60000;
    private long retryPurchaseSyncDelay = 5000;
    private long vpnThreadWaitMS = 5000;
    /**
     * Both license check intervals default to 86400000 milliseconds, one day, and are set
     * separately.
     */
    private long licenseCheckIntervalBeforeExpirationInMillis = 86400000;
    private long iTuneslicenseCheckIntervalBeforeExpirationInMillis = 86400000;
    private long mmcRegistrationWaitTimeoutMillis = 30000;
    /**
     * An int among long timeouts; 5000 milliseconds is five seconds.
     */
    private int healthCheckTimeoutMs = 5000;
    /**
     * 86400000 milliseconds is one day, 3600000 one hour.
     */
    private long disabledSoftwareUpdateCheckIntervalMillis = 86400000;
    private long expiredUpdateCheckIntervalMillis = 3600000;
    private long minVideoSizeThreshold = 0;
    /**
     * 5242880 is 5 × 1024 × 1024, five mebibytes if counted in bytes.
     */
    private long problemReportMaxFileSize = 5242880;
    /**
     * A boolean keeps the value set here when the YAML leaves its key out.
     * usePersistentConnections, statsEnabled, cellularAllowed, dataUsageStatsEnabled,
     * enableOnReboot, enabledDefault, excludeSelfVpn, showNotificationBar and wifiAllowed default
     * to true; the rest to false.
     */
    private boolean useSSL = false;
    private boolean usePersistentConnections = true;
    private boolean dcpForwardingEnabledDefaultUserSetting = false;
    private boolean enableDatafileContentDisposition = false;
    private boolean enableDatafileUrl = false;
    private boolean multiLanguageCache = false;
    private boolean send502Response = false;
    private boolean statsEnabled = true;
    private boolean licenseActive = false;
    /**
     * getDataCompressionProxyForwardingConfig reads an allowWifiCompression parameter instead of
     * this field, so a caller must pass this value itself for it to apply there.
     */
    private boolean allowWifiCompression = false;
    private boolean problemReportSSL = false;
    private boolean autoBaseDefault = false;
    private boolean accountFallbackOfflineEnabled = false;
    private boolean accountFallbackOnlineOnly = false;
    private boolean activateSecureWifiPurchasing = false;
    private boolean allowTethering = false;
    private boolean autoUpdate = false;
    private boolean autoWhitelistSecureWifis = false;
    private boolean browserCheckResponseFilesAgeDifference = false;
    private boolean callMmcOverWiFiOnly = false;
    private boolean callMmcWhenRoaming = false;
    private boolean cellularAllowed = true;
    private boolean collectUsername = false;
    private boolean collectionMode = false;
    private boolean dataUsageStatsEnabled = true;
    private boolean disableNotifications = false;
    private boolean domainAccountMatchMode = false;
    private boolean duplicateResponseDetection = false;
    private boolean enableActivityDetection = false;
    private boolean enableChromeDataCompressionProxyCaching = false;
    private boolean enableOnReboot = true;
    private boolean enableProxyManager = false;
    private boolean enabledDefault = true;
    private boolean excludeSelfVpn = true;
    private boolean forwardAllCellularTraffic = false;
    private boolean hideDataSaver = false;
    private boolean hideLanriLix = false;
    private boolean hideSafeWeb = false;
    private boolean hideSecureWifi = false;
    private boolean obfuscateStatUrls = false;
    private boolean perSiteShowing = false;
    private boolean placeShifting = false;
    private boolean postMmcAccountStats = false;
    private boolean postPhoneNumberToMmc = false;
    private boolean postStatsToMmcOverWifiOnly = false;
    private boolean postSystemInfoToMmc = false;
    private boolean postUsageStatsDefault = false;
    private boolean prDumpAppStats = false;
    private boolean prDumpSysStats = false;
    private boolean promptAccessCoarseLocation = false;
    private boolean promptAccessFineLocation = false;
    private boolean promptReadPhoneState = false;
    private boolean promptUsageAccess = false;
    /**
     * getDataCompressionProxyForwardingConfig takes protectSecureWifis as a parameter rather than
     * reading this field.
     */
    private boolean protectSecureWifis = false;
    private boolean reportSyncStats = false;
    private boolean saveToSdCard = false;
    private boolean send502ResponseForTunnel = false;
    private boolean sendDcpDisableBroadcast = false;
    private boolean showNotificationBar = true;
    private boolean softwareUpdateWifiOnly = false;
    private boolean trackWifiApLocation = false;
    private boolean useAkamaiWebApi = false;
    private boolean useProcReader = false;
    private boolean vpnResumePermissionPrompt = false;
    private boolean wifiAllowed = true;
    private boolean wifiCaching = false;
    private boolean wifiPrivacy = false;
    private boolean wifiVideoThrottlingEnabled = false;
    private boolean showHiddenSettings = false;
    /**
     * oemWhitelist, excludedAppsVpn, alternateConnectBlacklistHosts, supportedBillingMethods,
     * blockedAddresses and bandwidthManagement are null until the YAML sets them, so callers must
     * check. Only alternateConnectHosts starts as an empty map.
     */
    private Map<String,String> oemWhitelist;
    private Map<String,String> excludedAppsVpn;
    private Map<String,String> alternateConnectHosts = new HashMap<String,String>();
    private Map<String,String> alternateConnectBlacklistHosts;
    private Map<String,String> supportedBillingMethods;
    private Map<String,String> blockedAddresses;
    private Map<String,BandwidthManagementConfig> bandwidthManagement;
    /**
     * browserApps and ipv6BlacklistedModels start empty, throttledContentTypes and both optimize
     * whitelists start null; the lookups below accept either.
     */
    private String[] browserApps = new String[0];
    private String[] throttledContentTypes;
    private String[] ipv6BlacklistedModels = new String[0];
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
    /**
     * Empty, not null, by default.
     */
    private CaptivePortalCheckConfig[] captivePortalChecks = new CaptivePortalCheckConfig[0];
    /**
     * authProvider and permissionRequestDialogs start empty, yet a setter may still set null; the
     * lookups below check for it.
     */
    private Map<String,AuthProviderConfig> authProvider = new HashMap<String,AuthProviderConfig>();
    private Map<String,PermissionRequestDialogConfig> permissionRequestDialogs = new HashMap<String,PermissionRequestDialogConfig>();
    /**
     * The nested sections start as default instances, so a section left out of the YAML still has
     * its defaults. A setter may replace one with null; validate() skips null sections, except
     * vpn.
     */
    private AkamaiWebApiConfig akamaiWebApi = new AkamaiWebApiConfig();
    private BillingConfig billingConfig = new BillingConfig();
    private BlacklistConfig blacklistConfig = new BlacklistConfig();
    private BlockedTrafficDetectionConfig blockedTrafficDetectionConfig = new BlockedTrafficDetectionConfig();
    private BrandingConfig brandingConfig = new BrandingConfig();
    private ByteBufferPoolConfig byteBufferPoolConfig = new ByteBufferPoolConfig();
    private CacheLookupConfig cacheLookup = new CacheLookupConfig();
    /**
     * clientAccessPolicy and crossDomain have no default and stay null until set.
     */
    private CacheResponseConfig clientAccessPolicy;
    private CacheResponseConfig crossDomain;
    private DataUsageAggregatorConfig dataUsageAggregatorConfig = new DataUsageAggregatorConfig();
    private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
    private DiagnosticsConfig diagnosticsConfig = new DiagnosticsConfig();
    private DnsConfig dns = new DnsConfig();
    private ExternalLinks externalLinks = new ExternalLinks();
    private FeatureConfig feature = new FeatureConfig();
    private FeatureUIConfig featureUI = new FeatureUIConfig();
    private ManagedConfigurationConfig managedConfiguration = new ManagedConfigurationConfig();
    private MenuConfig menuConfig = new MenuConfig();
    private MITMConfig mitmConfig = new MITMConfig();
    private OpenWifiDetectionConfig openWifiDetectionConfig = new OpenWifiDetectionConfig();
    private OptimizeConfig optimizeConfig = new OptimizeConfig();
    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
    private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
    private ReportConfig reporting = new ReportConfig();
    private SetupWizardConfig setupWizardConfig = new SetupWizardConfig();
    private SimRestrictionConfig simRestrictionConfig = new SimRestrictionConfig();
    private SSIDSettingsConfig ssidSettingsConfig = new SSIDSettingsConfig();
    private ToggleEnabledUIConfig toggleEnabledUIConfig = new ToggleEnabledUIConfig();
    private TrialConfig trial = new TrialConfig();
    private DataUsagePermissionPromptConfig usagePermissionPromptConfig = new DataUsagePermissionPromptConfig();
    private WifiBondingConfig wifiBonding = new WifiBondingConfig();
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * validate() calls vpn.validate() without a null check, so vpn must not be set to null.
     */
    private VpnConfig vpn = new VpnConfig();
    private RestrictNetworkConfig restrictNetworkConfig = new RestrictNetworkConfig();
    private NotificationsConfig notifications = new NotificationsConfig();
    /**
     * Two separate instances, so changing the TCP ports leaves the UDP ports alone.
     */
    private PortBlockConfig tcpBlockConfig = new PortBlockConfig();
    private PortBlockConfig udpBlockConfig = new PortBlockConfig();
    private ActivationEmailConfig activationEmailConfig = new ActivationEmailConfig();
    /**
     * No default; null until set.
     */
    private DataWhitelistUpdateNotificationConfig optimizeWhitelistUpdateConfig;

    /**
     * Boxed so that null can mean "not set", apart from false. Unboxing it into a boolean throws
     * NullPointerException while it is null.
     */
    private Boolean mmcApprovePostDetailedStatsDefault;
    /**
     * All three arrays start null; the lookups below treat null as empty.
     */
    private RequestResponseConfig[] stubbedRequests;
    private RequestResponseConfig[] chromeDataCompressionProxyCanaryStubs;
    private RequestMatcherConfig[] heuristicCacheLifetimeRequests;

    /**
     * 300000 is five minutes, 86400000 one day and 3600000 one hour, in milliseconds.
     */
    private long communicationErrorRetryIntervalInMillis = 300000;
    private long licenseResubscribeAttemptIntervalInMillis = 86400000;
    private long unexpectedInitializationDisablePeriodMillis = 3600000;
    private int unexpectedInitializationDisableThreshold = 10;

    public String getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /** The user directory the config sets; throws when it sets none (the app's default stays). */
    public String getUserDir() throws WrappedException {
        // An empty string counts as unset. Throwing rather than returning null makes callers catch
        // WrappedException and keep their own default.
        if (this.userDir == null || this.userDir.isEmpty()) {
            throw new WrappedException("No user dir configured");
        }
        return this.userDir;
    }

    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    public String getBrand() {
        return this.brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPartner() {
        return this.partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getNaiDomain() {
        return this.naiDomain;
    }

    public void setNaiDomain(String naiDomain) {
        this.naiDomain = naiDomain;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getModelNameOverride() {
        return this.modelNameOverride;
    }

    public void setModelNameOverride(String modelNameOverride) {
        this.modelNameOverride = modelNameOverride;
    }

    public String getCaptivePortalUrlStr() {
        return this.captivePortalUrlStr;
    }

    public void setCaptivePortalUrlStr(String captivePortalUrlStr) {
        this.captivePortalUrlStr = captivePortalUrlStr;
    }

    public String getChromeUserAgentRegEx() {
        return this.chromeUserAgentRegEx;
    }

    public void setChromeUserAgentRegEx(String chromeUserAgentRegEx) {
        this.chromeUserAgentRegEx = chromeUserAgentRegEx;
    }

    public String getEnableGpsPrompt() {
        return this.enableGpsPrompt;
    }

    public void setEnableGpsPrompt(String enableGpsPrompt) {
        this.enableGpsPrompt = enableGpsPrompt;
    }

    public String getForegroundNotificationText() {
        return this.foregroundNotificationText;
    }

    public void setForegroundNotificationText(String foregroundNotificationText) {
        this.foregroundNotificationText = foregroundNotificationText;
    }

    public String getMmcClientDisableMessage() {
        return this.mmcClientDisableMessage;
    }

    public void setMmcClientDisableMessage(String mmcClientDisableMessage) {
        this.mmcClientDisableMessage = mmcClientDisableMessage;
    }

    public String getManagementConsoleOwnerGuid() {
        return this.managementConsoleOwnerGuid;
    }

    public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
        this.managementConsoleOwnerGuid = managementConsoleOwnerGuid;
    }

    public String getProblemReportServerPostHandler() {
        return this.problemReportServerPostHandler;
    }

    public void setProblemReportServerPostHandler(String problemReportServerPostHandler) {
        this.problemReportServerPostHandler = problemReportServerPostHandler;
    }

    public String getUpgradeDownloadUrl() {
        return this.upgradeDownloadUrl;
    }

    public void setUpgradeDownloadUrl(String upgradeDownloadUrl) {
        this.upgradeDownloadUrl = upgradeDownloadUrl;
    }

    public String getPb1() {
        return this.pb1;
    }

    public void setPb1(String pb1) {
        this.pb1 = pb1;
    }

    public String getPb2() {
        return this.pb2;
    }

    public void setPb2(String pb2) {
        this.pb2 = pb2;
    }

    public String getPb3() {
        return this.pb3;
    }

    public void setPb3(String pb3) {
        this.pb3 = pb3;
    }

    public String getPbk() {
        return this.pbk;
    }

    public void setPbk(String pbk) {
        this.pbk = pbk;
    }

    public String getWifiExclusions() {
        return this.wifiExclusions;
    }

    public void setWifiExclusions(String wifiExclusions) {
        this.wifiExclusions = wifiExclusions;
    }

    public String getServerRegion() {
        return this.serverRegion;
    }

    public void setServerRegion(String serverRegion) {
        this.serverRegion = serverRegion;
    }

    public String getMaxKbps() {
        return this.maxKbps;
    }

    public void setMaxKbps(String maxKbps) {
        this.maxKbps = maxKbps;
    }

    public String getDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }

    public String getManagementConsoleAddress() {
        return this.managementConsoleAddress;
    }

    public void setManagementConsoleAddress(String managementConsoleAddress) {
        this.managementConsoleAddress = managementConsoleAddress;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getProblemReportServerAddress() {
        return this.problemReportServerAddress;
    }

    public void setProblemReportServerAddress(String problemReportServerAddress) {
        this.problemReportServerAddress = problemReportServerAddress;
    }

    public int getMaxLogFiles() {
        return this.maxLogFiles;
    }

    public void setMaxLogFiles(int maxLogFiles) {
        this.maxLogFiles = maxLogFiles;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getUdpPort() {
        return this.udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public int getChannelWorkers() {
        return this.channelWorkers;
    }

    public void setChannelWorkers(int channelWorkers) {
        this.channelWorkers = channelWorkers;
    }

    public int getBrowserStatsSummaryInterval() {
        return this.browserStatsSummaryInterval;
    }

    public void setBrowserStatsSummaryInterval(int browserStatsSummaryInterval) {
        this.browserStatsSummaryInterval = browserStatsSummaryInterval;
    }

    public int getCacheWarnPercent() {
        return this.cacheWarnPercent;
    }

    public void setCacheWarnPercent(int cacheWarnPercent) {
        this.cacheWarnPercent = cacheWarnPercent;
    }

    public int getDynamicCacheTotalSizePercentDefault() {
        return this.dynamicCacheTotalSizePercentDefault;
    }

    public void setDynamicCacheTotalSizePercentDefault(int dynamicCacheTotalSizePercentDefault) {
        this.dynamicCacheTotalSizePercentDefault = dynamicCacheTotalSizePercentDefault;
    }

    public int getDynamicCacheTotalSizePercentMin() {
        return this.dynamicCacheTotalSizePercentMin;
    }

    public void setDynamicCacheTotalSizePercentMin(int dynamicCacheTotalSizePercentMin) {
        this.dynamicCacheTotalSizePercentMin = dynamicCacheTotalSizePercentMin;
    }

    public int getDynamicCacheDefaultMaxMB() {
        return this.dynamicCacheDefaultMaxMB;
    }

    public void setDynamicCacheDefaultMaxMB(int dynamicCacheDefaultMaxMB) {
        this.dynamicCacheDefaultMaxMB = dynamicCacheDefaultMaxMB;
    }

    public int getDynamicCacheDomainFreshnessHours() {
        return this.dynamicCacheDomainFreshnessHours;
    }

    public void setDynamicCacheDomainFreshnessHours(int dynamicCacheDomainFreshnessHours) {
        this.dynamicCacheDomainFreshnessHours = dynamicCacheDomainFreshnessHours;
    }

    public int getDynamicCacheMaxAccountCount() {
        return this.dynamicCacheMaxAccountCount;
    }

    public void setDynamicCacheMaxAccountCount(int dynamicCacheMaxAccountCount) {
        this.dynamicCacheMaxAccountCount = dynamicCacheMaxAccountCount;
    }

    public int getDynamicCacheMinAccountCount() {
        return this.dynamicCacheMinAccountCount;
    }

    public void setDynamicCacheMinAccountCount(int dynamicCacheMinAccountCount) {
        this.dynamicCacheMinAccountCount = dynamicCacheMinAccountCount;
    }

    public int getDynamicCacheMinSizeMB() {
        return this.dynamicCacheMinSizeMB;
    }

    public void setDynamicCacheMinSizeMB(int dynamicCacheMinSizeMB) {
        this.dynamicCacheMinSizeMB = dynamicCacheMinSizeMB;
    }

    public int getDynamicCacheMinTargetSizeMB() {
        return this.dynamicCacheMinTargetSizeMB;
    }

    public void setDynamicCacheMinTargetSizeMB(int dynamicCacheMinTargetSizeMB) {
        this.dynamicCacheMinTargetSizeMB = dynamicCacheMinTargetSizeMB;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxServerQuotaRange() {
        return this.maxServerQuotaRange;
    }

    public void setMaxServerQuotaRange(int maxServerQuotaRange) {
        this.maxServerQuotaRange = maxServerQuotaRange;
    }

    public int getManagementConsoleAgentVersion() {
        return this.managementConsoleAgentVersion;
    }

    public void setManagementConsoleAgentVersion(int managementConsoleAgentVersion) {
        this.managementConsoleAgentVersion = managementConsoleAgentVersion;
    }

    public int getManagementConsolePort() {
        return this.managementConsolePort;
    }

    public void setManagementConsolePort(int managementConsolePort) {
        this.managementConsolePort = managementConsolePort;
    }

    public int getManagementConsoleSSLPort() {
        return this.managementConsoleSSLPort;
    }

    public void setManagementConsoleSSLPort(int managementConsoleSSLPort) {
        this.managementConsoleSSLPort = managementConsoleSSLPort;
    }

    public int getMaxConnectionRetries() {
        return this.maxConnectionRetries;
    }

    public void setMaxConnectionRetries(int maxConnectionRetries) {
        this.maxConnectionRetries = maxConnectionRetries;
    }

    public int getMaxEventLogQueueSize() {
        return this.maxEventLogQueueSize;
    }

    public void setMaxEventLogQueueSize(int maxEventLogQueueSize) {
        this.maxEventLogQueueSize = maxEventLogQueueSize;
    }

    public int getMmcMinIntervalCellular() {
        return this.mmcMinIntervalCellular;
    }

    public void setMmcMinIntervalCellular(int mmcMinIntervalCellular) {
        this.mmcMinIntervalCellular = mmcMinIntervalCellular;
    }

    public int getMinFreeSpaceMB() {
        return this.minFreeSpaceMB;
    }

    public void setMinFreeSpaceMB(int minFreeSpaceMB) {
        this.minFreeSpaceMB = minFreeSpaceMB;
    }

    public String getNetworksToSecureLevel() {
        return this.networksToSecureLevel;
    }

    public void setNetworksToSecureLevel(String networksToSecureLevel) {
        this.networksToSecureLevel = networksToSecureLevel;
    }

    public int getSqlimit() {
        return this.sqlimit;
    }

    public void setSqlimit(int sqlimit) {
        this.sqlimit = sqlimit;
    }

    public int getSecondsBeforeNewWifiSession() {
        return this.secondsBeforeNewWifiSession;
    }

    public void setSecondsBeforeNewWifiSession(int secondsBeforeNewWifiSession) {
        this.secondsBeforeNewWifiSession = secondsBeforeNewWifiSession;
    }

    public int getRetryPurchaseSyncTimes() {
        return this.retryPurchaseSyncTimes;
    }

    public void setRetryPurchaseSyncTimes(int retryPurchaseSyncTimes) {
        this.retryPurchaseSyncTimes = retryPurchaseSyncTimes;
    }

    public int getServicePlanCheckIntervalDays() {
        return this.servicePlanCheckIntervalDays;
    }

    public void setServicePlanCheckIntervalDays(int servicePlanCheckIntervalDays) {
        this.servicePlanCheckIntervalDays = servicePlanCheckIntervalDays;
    }

    public int getUpdateNotificationMaxShowTimes() {
        return this.updateNotificationMaxShowTimes;
    }

    public void setUpdateNotificationMaxShowTimes(int updateNotificationMaxShowTimes) {
        this.updateNotificationMaxShowTimes = updateNotificationMaxShowTimes;
    }

    public int getVpnRestartDelay() {
        return this.vpnRestartDelay;
    }

    public void setVpnRestartDelay(int vpnRestartDelay) {
        this.vpnRestartDelay = vpnRestartDelay;
    }

    public int getWifiSessionsReportingPeriodDays() {
        return this.wifiSessionsReportingPeriodDays;
    }

    public void setWifiSessionsReportingPeriodDays(int wifiSessionsReportingPeriodDays) {
        this.wifiSessionsReportingPeriodDays = wifiSessionsReportingPeriodDays;
    }

    public int getDataUsageResourceTrackingTopSiteLimit() {
        return this.dataUsageResourceTrackingTopSiteLimit;
    }

    public void setDataUsageResourceTrackingTopSiteLimit(int dataUsageResourceTrackingTopSiteLimit) {
        this.dataUsageResourceTrackingTopSiteLimit = dataUsageResourceTrackingTopSiteLimit;
    }

    public int getDataUsageStatisticsCutoffDays() {
        return this.dataUsageStatisticsCutoffDays;
    }

    public void setDataUsageStatisticsCutoffDays(int dataUsageStatisticsCutoffDays) {
        this.dataUsageStatisticsCutoffDays = dataUsageStatisticsCutoffDays;
    }

    public int getBlockedDomainsCutoffDays() {
        return this.blockedDomainsCutoffDays;
    }

    public void setBlockedDomainsCutoffDays(int blockedDomainsCutoffDays) {
        this.blockedDomainsCutoffDays = blockedDomainsCutoffDays;
    }

    public int getUserStatisticsWeeks() {
        return this.userStatisticsWeeks;
    }

    public void setUserStatisticsWeeks(int userStatisticsWeeks) {
        this.userStatisticsWeeks = userStatisticsWeeks;
    }

    public int getConnPollerAlarmInterval() {
        return this.connPollerAlarmInterval;
    }

    public void setConnPollerAlarmInterval(int connPollerAlarmInterval) {
        this.connPollerAlarmInterval = connPollerAlarmInterval;
    }

    public int getProblemReportServerPort() {
        return this.problemReportServerPort;
    }

    public void setProblemReportServerPort(int problemReportServerPort) {
        this.problemReportServerPort = problemReportServerPort;
    }

    public int getTestIntervalMinOffline() {
        return this.testIntervalMinOffline;
    }

    public void setTestIntervalMinOffline(int testIntervalMinOffline) {
        this.testIntervalMinOffline = testIntervalMinOffline;
    }

    public int getHeartbeatScreenOffInterval() {
        return this.heartbeatScreenOffInterval;
    }

    public void setHeartbeatScreenOffInterval(int heartbeatScreenOffInterval) {
        this.heartbeatScreenOffInterval = heartbeatScreenOffInterval;
    }

    public int getHeartbeatScreenOnInterval() {
        return this.heartbeatScreenOnInterval;
    }

    public void setHeartbeatScreenOnInterval(int heartbeatScreenOnInterval) {
        this.heartbeatScreenOnInterval = heartbeatScreenOnInterval;
    }

    public int getSessionRevalidationIntervalHours() {
        return this.sessionRevalidationIntervalHours;
    }

    public void setSessionRevalidationIntervalHours(int sessionRevalidationIntervalHours) {
        this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
    }

    public int getFreeSpaceReductionThresholdMB() {
        return this.freeSpaceReductionThresholdMB;
    }

    public void setFreeSpaceReductionThresholdMB(int freeSpaceReductionThresholdMB) {
        this.freeSpaceReductionThresholdMB = freeSpaceReductionThresholdMB;
    }

    public int getDataUsagePostProcessingIntervalMinutes() {
        return this.dataUsagePostProcessingIntervalMinutes;
    }

    public void setDataUsagePostProcessingIntervalMinutes(int dataUsagePostProcessingIntervalMinutes) {
        this.dataUsagePostProcessingIntervalMinutes = dataUsagePostProcessingIntervalMinutes;
    }

    public double getBandwidthMultiplier() {
        return this.bandwidthMultiplier;
    }

    public void setBandwidthMultiplier(double bandwidthMultiplier) {
        this.bandwidthMultiplier = bandwidthMultiplier;
    }

    public long getManagementConsoleRequestInterval() {
        return this.managementConsoleRequestInterval;
    }

    public void setManagementConsoleRequestInterval(long managementConsoleRequestInterval) {
        this.managementConsoleRequestInterval = managementConsoleRequestInterval;
    }

    public long getManagementConsoleRequestTimeout() {
        return this.managementConsoleRequestTimeout;
    }

    public void setManagementConsoleRequestTimeout(long managementConsoleRequestTimeout) {
        this.managementConsoleRequestTimeout = managementConsoleRequestTimeout;
    }

    public long getMinProviderQueryInterval() {
        return this.minProviderQueryInterval;
    }

    public void setMinProviderQueryInterval(long minProviderQueryInterval) {
        this.minProviderQueryInterval = minProviderQueryInterval;
    }

    public long getUpdateNotificationIntervalTime() {
        return this.updateNotificationIntervalTime;
    }

    public void setUpdateNotificationIntervalTime(long updateNotificationIntervalTime) {
        this.updateNotificationIntervalTime = updateNotificationIntervalTime;
    }

    public long getFreePeriod() {
        return this.freePeriod;
    }

    public void setFreePeriod(long freePeriod) {
        this.freePeriod = freePeriod;
    }

    public long getCacheUsageConsistencyCheckIntervalMS() {
        return this.cacheUsageConsistencyCheckIntervalMS;
    }

    public void setCacheUsageConsistencyCheckIntervalMS(long cacheUsageConsistencyCheckIntervalMS) {
        this.cacheUsageConsistencyCheckIntervalMS = cacheUsageConsistencyCheckIntervalMS;
    }

    public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
        return this.cacheUsageMaxLastAccessTimeAgeSeconds;
    }

    public void setCacheUsageMaxLastAccessTimeAgeSeconds(long cacheUsageMaxLastAccessTimeAgeSeconds) {
        this.cacheUsageMaxLastAccessTimeAgeSeconds = cacheUsageMaxLastAccessTimeAgeSeconds;
    }

    public long getDataUsageReportingInterval() {
        return this.dataUsageReportingInterval;
    }

    public void setDataUsageReportingInterval(long dataUsageReportingInterval) {
        this.dataUsageReportingInterval = dataUsageReportingInterval;
    }

    public long getDelayForShowingVpnPromptMs() {
        return this.delayForShowingVpnPromptMs;
    }

    public void setDelayForShowingVpnPromptMs(long delayForShowingVpnPromptMs) {
        this.delayForShowingVpnPromptMs = delayForShowingVpnPromptMs;
    }

    public long getDynamicCacheAllocationInterval() {
        return this.dynamicCacheAllocationInterval;
    }

    public void setDynamicCacheAllocationInterval(long dynamicCacheAllocationInterval) {
        this.dynamicCacheAllocationInterval = dynamicCacheAllocationInterval;
    }

    public long getDynamicCacheRankedAccountLogIntervalMS() {
        return this.dynamicCacheRankedAccountLogIntervalMS;
    }

    public void setDynamicCacheRankedAccountLogIntervalMS(long dynamicCacheRankedAccountLogIntervalMS) {
        this.dynamicCacheRankedAccountLogIntervalMS = dynamicCacheRankedAccountLogIntervalMS;
    }

    public long getInternalDcpPollingDelay() {
        return this.internalDcpPollingDelay;
    }

    public void setInternalDcpPollingDelay(long internalDcpPollingDelay) {
        this.internalDcpPollingDelay = internalDcpPollingDelay;
    }

    public long getProxyManagerAlarmInterval() {
        return this.proxyManagerAlarmInterval;
    }

    public void setProxyManagerAlarmInterval(long proxyManagerAlarmInterval) {
        this.proxyManagerAlarmInterval = proxyManagerAlarmInterval;
    }

    public long getRetryPurchaseSyncDelay() {
        return this.retryPurchaseSyncDelay;
    }

    public void setRetryPurchaseSyncDelay(long retryPurchaseSyncDelay) {
        this.retryPurchaseSyncDelay = retryPurchaseSyncDelay;
    }

    public long getVpnThreadWaitMS() {
        return this.vpnThreadWaitMS;
    }

    public void setVpnThreadWaitMS(long vpnThreadWaitMS) {
        this.vpnThreadWaitMS = vpnThreadWaitMS;
    }

    public long getLicenseCheckIntervalBeforeExpirationInMillis() {
        return this.licenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setLicenseCheckIntervalBeforeExpirationInMillis(long licenseCheckIntervalBeforeExpirationInMillis) {
        this.licenseCheckIntervalBeforeExpirationInMillis = licenseCheckIntervalBeforeExpirationInMillis;
    }

    /**
     * The lowercase i after get keeps the bean property name equal to the field name; renaming
     * these accessors can change the key the YAML must use.
     */
    public long getiTuneslicenseCheckIntervalBeforeExpirationInMillis() {
        return this.iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setiTuneslicenseCheckIntervalBeforeExpirationInMillis(long iTuneslicenseCheckIntervalBeforeExpirationInMillis) {
        this.iTuneslicenseCheckIntervalBeforeExpirationInMillis = iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    }

    public long getMmcRegistrationWaitTimeoutMillis() {
        return this.mmcRegistrationWaitTimeoutMillis;
    }

    public void setMmcRegistrationWaitTimeoutMillis(long mmcRegistrationWaitTimeoutMillis) {
        this.mmcRegistrationWaitTimeoutMillis = mmcRegistrationWaitTimeoutMillis;
    }

    public int getHealthCheckTimeoutMs() {
        return this.healthCheckTimeoutMs;
    }

    public void setHealthCheckTimeoutMs(int healthCheckTimeoutMs) {
        this.healthCheckTimeoutMs = healthCheckTimeoutMs;
    }

    public long getDisabledSoftwareUpdateCheckIntervalMillis() {
        return this.disabledSoftwareUpdateCheckIntervalMillis;
    }

    public void setDisabledSoftwareUpdateCheckIntervalMillis(long disabledSoftwareUpdateCheckIntervalMillis) {
        this.disabledSoftwareUpdateCheckIntervalMillis = disabledSoftwareUpdateCheckIntervalMillis;
    }

    public long getExpiredUpdateCheckIntervalMillis() {
        return this.expiredUpdateCheckIntervalMillis;
    }

    public void setExpiredUpdateCheckIntervalMillis(long expiredUpdateCheckIntervalMillis) {
        this.expiredUpdateCheckIntervalMillis = expiredUpdateCheckIntervalMillis;
    }

    public long getMinVideoSizeThreshold() {
        return this.minVideoSizeThreshold;
    }

    public void setMinVideoSizeThreshold(long minVideoSizeThreshold) {
        this.minVideoSizeThreshold = minVideoSizeThreshold;
    }

    public long getProblemReportMaxFileSize() {
        return this.problemReportMaxFileSize;
    }

    public void setProblemReportMaxFileSize(long problemReportMaxFileSize) {
        this.problemReportMaxFileSize = problemReportMaxFileSize;
    }

    public boolean getUseSSL() {
        return this.useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean getUsePersistentConnections() {
        return this.usePersistentConnections;
    }

    public void setUsePersistentConnections(boolean usePersistentConnections) {
        this.usePersistentConnections = usePersistentConnections;
    }

    public boolean getDcpForwardingEnabledDefaultUserSetting() {
        return this.dcpForwardingEnabledDefaultUserSetting;
    }

    public void setDcpForwardingEnabledDefaultUserSetting(boolean dcpForwardingEnabledDefaultUserSetting) {
        this.dcpForwardingEnabledDefaultUserSetting = dcpForwardingEnabledDefaultUserSetting;
    }

    public boolean getEnableDatafileContentDisposition() {
        return this.enableDatafileContentDisposition;
    }

    public void setEnableDatafileContentDisposition(boolean enableDatafileContentDisposition) {
        this.enableDatafileContentDisposition = enableDatafileContentDisposition;
    }

    public boolean getEnableDatafileUrl() {
        return this.enableDatafileUrl;
    }

    public void setEnableDatafileUrl(boolean enableDatafileUrl) {
        this.enableDatafileUrl = enableDatafileUrl;
    }

    public boolean getMultiLanguageCache() {
        return this.multiLanguageCache;
    }

    public void setMultiLanguageCache(boolean multiLanguageCache) {
        this.multiLanguageCache = multiLanguageCache;
    }

    public boolean getSend502Response() {
        return this.send502Response;
    }

    public void setSend502Response(boolean send502Response) {
        this.send502Response = send502Response;
    }

    public boolean getStatsEnabled() {
        return this.statsEnabled;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    public boolean getLicenseActive() {
        return this.licenseActive;
    }

    public void setLicenseActive(boolean licenseActive) {
        this.licenseActive = licenseActive;
    }

    public boolean getAllowWifiCompression() {
        return this.allowWifiCompression;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public boolean getProblemReportSSL() {
        return this.problemReportSSL;
    }

    public void setProblemReportSSL(boolean problemReportSSL) {
        this.problemReportSSL = problemReportSSL;
    }

    public boolean getAutoBaseDefault() {
        return this.autoBaseDefault;
    }

    public void setAutoBaseDefault(boolean autoBaseDefault) {
        this.autoBaseDefault = autoBaseDefault;
    }

    public boolean isAccountFallbackOfflineEnabled() {
        return this.accountFallbackOfflineEnabled;
    }

    public void setAccountFallbackOfflineEnabled(boolean accountFallbackOfflineEnabled) {
        this.accountFallbackOfflineEnabled = accountFallbackOfflineEnabled;
    }

    public boolean isAccountFallbackOnlineOnly() {
        return this.accountFallbackOnlineOnly;
    }

    public void setAccountFallbackOnlineOnly(boolean accountFallbackOnlineOnly) {
        this.accountFallbackOnlineOnly = accountFallbackOnlineOnly;
    }

    public boolean isActivateSecureWifiPurchasing() {
        return this.activateSecureWifiPurchasing;
    }

    public void setActivateSecureWifiPurchasing(boolean activateSecureWifiPurchasing) {
        this.activateSecureWifiPurchasing = activateSecureWifiPurchasing;
    }

    public boolean isAllowTethering() {
        return this.allowTethering;
    }

    public void setAllowTethering(boolean allowTethering) {
        this.allowTethering = allowTethering;
    }

    public boolean isAutoUpdate() {
        return this.autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoWhitelistSecureWifis() {
        return this.autoWhitelistSecureWifis;
    }

    public void setAutoWhitelistSecureWifis(boolean autoWhitelistSecureWifis) {
        this.autoWhitelistSecureWifis = autoWhitelistSecureWifis;
    }

    public boolean isBrowserCheckResponseFilesAgeDifference() {
        return this.browserCheckResponseFilesAgeDifference;
    }

    public void setBrowserCheckResponseFilesAgeDifference(boolean browserCheckResponseFilesAgeDifference) {
        this.browserCheckResponseFilesAgeDifference = browserCheckResponseFilesAgeDifference;
    }

    public boolean isCallMmcOverWiFiOnly() {
        return this.callMmcOverWiFiOnly;
    }

    public void setCallMmcOverWiFiOnly(boolean callMmcOverWiFiOnly) {
        this.callMmcOverWiFiOnly = callMmcOverWiFiOnly;
    }

    public boolean isCallMmcWhenRoaming() {
        return this.callMmcWhenRoaming;
    }

    public void setCallMmcWhenRoaming(boolean callMmcWhenRoaming) {
        this.callMmcWhenRoaming = callMmcWhenRoaming;
    }

    public boolean isCellularAllowed() {
        return this.cellularAllowed;
    }

    public void setCellularAllowed(boolean cellularAllowed) {
        this.cellularAllowed = cellularAllowed;
    }

    public boolean isCollectUsername() {
        return this.collectUsername;
    }

    public void setCollectUsername(boolean collectUsername) {
        this.collectUsername = collectUsername;
    }

    public boolean isCollectionMode() {
        return this.collectionMode;
    }

    public void setCollectionMode(boolean collectionMode) {
        this.collectionMode = collectionMode;
    }

    public boolean isDataUsageStatsEnabled() {
        return this.dataUsageStatsEnabled;
    }

    public void setDataUsageStatsEnabled(boolean dataUsageStatsEnabled) {
        this.dataUsageStatsEnabled = dataUsageStatsEnabled;
    }

    public boolean isDisableNotifications() {
        return this.disableNotifications;
    }

    public void setDisableNotifications(boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
    }

    public boolean isDomainAccountMatchMode() {
        return this.domainAccountMatchMode;
    }

    public void setDomainAccountMatchMode(boolean domainAccountMatchMode) {
        this.domainAccountMatchMode = domainAccountMatchMode;
    }

    public boolean isDuplicateResponseDetection() {
        return this.duplicateResponseDetection;
    }

    public void setDuplicateResponseDetection(boolean duplicateResponseDetection) {
        this.duplicateResponseDetection = duplicateResponseDetection;
    }

    public boolean isEnableActivityDetection() {
        return this.enableActivityDetection;
    }

    public void setEnableActivityDetection(boolean enableActivityDetection) {
        this.enableActivityDetection = enableActivityDetection;
    }

    public boolean isEnableChromeDataCompressionProxyCaching() {
        return this.enableChromeDataCompressionProxyCaching;
    }

    public void setEnableChromeDataCompressionProxyCaching(boolean enableChromeDataCompressionProxyCaching) {
        this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
    }

    public boolean isEnableOnReboot() {
        return this.enableOnReboot;
    }

    public void setEnableOnReboot(boolean enableOnReboot) {
        this.enableOnReboot = enableOnReboot;
    }

    public boolean isEnableProxyManager() {
        return this.enableProxyManager;
    }

    public void setEnableProxyManager(boolean enableProxyManager) {
        this.enableProxyManager = enableProxyManager;
    }

    public boolean isEnabledDefault() {
        return this.enabledDefault;
    }

    public void setEnabledDefault(boolean enabledDefault) {
        this.enabledDefault = enabledDefault;
    }

    public boolean isExcludeSelfVpn() {
        return this.excludeSelfVpn;
    }

    public void setExcludeSelfVpn(boolean excludeSelfVpn) {
        this.excludeSelfVpn = excludeSelfVpn;
    }

    public boolean isForwardAllCellularTraffic() {
        return this.forwardAllCellularTraffic;
    }

    public void setForwardAllCellularTraffic(boolean forwardAllCellularTraffic) {
        this.forwardAllCellularTraffic = forwardAllCellularTraffic;
    }

    public boolean isHideDataSaver() {
        return this.hideDataSaver;
    }

    public void setHideDataSaver(boolean hideDataSaver) {
        this.hideDataSaver = hideDataSaver;
    }

    public boolean isHideLanriLix() {
        return this.hideLanriLix;
    }

    public void setHideLanriLix(boolean hideLanriLix) {
        this.hideLanriLix = hideLanriLix;
    }

    public boolean isHideSafeWeb() {
        return this.hideSafeWeb;
    }

    public void setHideSafeWeb(boolean hideSafeWeb) {
        this.hideSafeWeb = hideSafeWeb;
    }

    public boolean isHideSecureWifi() {
        return this.hideSecureWifi;
    }

    public void setHideSecureWifi(boolean hideSecureWifi) {
        this.hideSecureWifi = hideSecureWifi;
    }

    public boolean isObfuscateStatUrls() {
        return this.obfuscateStatUrls;
    }

    public void setObfuscateStatUrls(boolean obfuscateStatUrls) {
        this.obfuscateStatUrls = obfuscateStatUrls;
    }

    public boolean isPerSiteShowing() {
        return this.perSiteShowing;
    }

    public void setPerSiteShowing(boolean perSiteShowing) {
        this.perSiteShowing = perSiteShowing;
    }

    public boolean isPlaceShifting() {
        return this.placeShifting;
    }

    public void setPlaceShifting(boolean placeShifting) {
        this.placeShifting = placeShifting;
    }

    public boolean isPostMmcAccountStats() {
        return this.postMmcAccountStats;
    }

    public void setPostMmcAccountStats(boolean postMmcAccountStats) {
        this.postMmcAccountStats = postMmcAccountStats;
    }

    public boolean isPostPhoneNumberToMmc() {
        return this.postPhoneNumberToMmc;
    }

    public void setPostPhoneNumberToMmc(boolean postPhoneNumberToMmc) {
        this.postPhoneNumberToMmc = postPhoneNumberToMmc;
    }

    public boolean isPostStatsToMmcOverWifiOnly() {
        return this.postStatsToMmcOverWifiOnly;
    }

    public void setPostStatsToMmcOverWifiOnly(boolean postStatsToMmcOverWifiOnly) {
        this.postStatsToMmcOverWifiOnly = postStatsToMmcOverWifiOnly;
    }

    public boolean isPostSystemInfoToMmc() {
        return this.postSystemInfoToMmc;
    }

    public void setPostSystemInfoToMmc(boolean postSystemInfoToMmc) {
        this.postSystemInfoToMmc = postSystemInfoToMmc;
    }

    public boolean isPostUsageStatsDefault() {
        return this.postUsageStatsDefault;
    }

    public void setPostUsageStatsDefault(boolean postUsageStatsDefault) {
        this.postUsageStatsDefault = postUsageStatsDefault;
    }

    public boolean isPrDumpAppStats() {
        return this.prDumpAppStats;
    }

    public void setPrDumpAppStats(boolean prDumpAppStats) {
        this.prDumpAppStats = prDumpAppStats;
    }

    public boolean isPrDumpSysStats() {
        return this.prDumpSysStats;
    }

    public void setPrDumpSysStats(boolean prDumpSysStats) {
        this.prDumpSysStats = prDumpSysStats;
    }

    public boolean isPromptAccessCoarseLocation() {
        return this.promptAccessCoarseLocation;
    }

    public void setPromptAccessCoarseLocation(boolean promptAccessCoarseLocation) {
        this.promptAccessCoarseLocation = promptAccessCoarseLocation;
    }

    public boolean isPromptAccessFineLocation() {
        return this.promptAccessFineLocation;
    }

    public void setPromptAccessFineLocation(boolean promptAccessFineLocation) {
        this.promptAccessFineLocation = promptAccessFineLocation;
    }

    public boolean isPromptReadPhoneState() {
        return this.promptReadPhoneState;
    }

    public void setPromptReadPhoneState(boolean promptReadPhoneState) {
        this.promptReadPhoneState = promptReadPhoneState;
    }

    public boolean isPromptUsageAccess() {
        return this.promptUsageAccess;
    }

    public void setPromptUsageAccess(boolean promptUsageAccess) {
        this.promptUsageAccess = promptUsageAccess;
    }

    public boolean isProtectSecureWifis() {
        return this.protectSecureWifis;
    }

    public void setProtectSecureWifis(boolean protectSecureWifis) {
        this.protectSecureWifis = protectSecureWifis;
    }

    public boolean isReportSyncStats() {
        return this.reportSyncStats;
    }

    public void setReportSyncStats(boolean reportSyncStats) {
        this.reportSyncStats = reportSyncStats;
    }

    public boolean isSaveToSdCard() {
        return this.saveToSdCard;
    }

    public void setSaveToSdCard(boolean saveToSdCard) {
        this.saveToSdCard = saveToSdCard;
    }

    public boolean isSend502ResponseForTunnel() {
        return this.send502ResponseForTunnel;
    }

    public void setSend502ResponseForTunnel(boolean send502ResponseForTunnel) {
        this.send502ResponseForTunnel = send502ResponseForTunnel;
    }

    public boolean isSendDcpDisableBroadcast() {
        return this.sendDcpDisableBroadcast;
    }

    public void setSendDcpDisableBroadcast(boolean sendDcpDisableBroadcast) {
        this.sendDcpDisableBroadcast = sendDcpDisableBroadcast;
    }

    public boolean isShowNotificationBar() {
        return this.showNotificationBar;
    }

    public void setShowNotificationBar(boolean showNotificationBar) {
        this.showNotificationBar = showNotificationBar;
    }

    public boolean isSoftwareUpdateWifiOnly() {
        return this.softwareUpdateWifiOnly;
    }

    public void setSoftwareUpdateWifiOnly(boolean softwareUpdateWifiOnly) {
        this.softwareUpdateWifiOnly = softwareUpdateWifiOnly;
    }

    public boolean isTrackWifiApLocation() {
        return this.trackWifiApLocation;
    }

    public void setTrackWifiApLocation(boolean trackWifiApLocation) {
        this.trackWifiApLocation = trackWifiApLocation;
    }

    public boolean isUseAkamaiWebApi() {
        return this.useAkamaiWebApi;
    }

    public void setUseAkamaiWebApi(boolean useAkamaiWebApi) {
        this.useAkamaiWebApi = useAkamaiWebApi;
    }

    public boolean isUseProcReader() {
        return this.useProcReader;
    }

    public void setUseProcReader(boolean useProcReader) {
        this.useProcReader = useProcReader;
    }

    public boolean isVpnResumePermissionPrompt() {
        return this.vpnResumePermissionPrompt;
    }

    public void setVpnResumePermissionPrompt(boolean vpnResumePermissionPrompt) {
        this.vpnResumePermissionPrompt = vpnResumePermissionPrompt;
    }

    public boolean isWifiAllowed() {
        return this.wifiAllowed;
    }

    public void setWifiAllowed(boolean wifiAllowed) {
        this.wifiAllowed = wifiAllowed;
    }

    public boolean isWifiCaching() {
        return this.wifiCaching;
    }

    public void setWifiCaching(boolean wifiCaching) {
        this.wifiCaching = wifiCaching;
    }

    public boolean isWifiPrivacy() {
        return this.wifiPrivacy;
    }

    public void setWifiPrivacy(boolean wifiPrivacy) {
        this.wifiPrivacy = wifiPrivacy;
    }

    public boolean isWifiVideoThrottlingEnabled() {
        return this.wifiVideoThrottlingEnabled;
    }

    public void setWifiVideoThrottlingEnabled(boolean wifiVideoThrottlingEnabled) {
        this.wifiVideoThrottlingEnabled = wifiVideoThrottlingEnabled;
    }

    public boolean isShowHiddenSettings() {
        return this.showHiddenSettings;
    }

    public void setShowHiddenSettings(boolean showHiddenSettings) {
        this.showHiddenSettings = showHiddenSettings;
    }

    public Map<String,String> getOemWhitelist() {
        return this.oemWhitelist;
    }

    public void setOemWhitelist(Map<String,String> oemWhitelist) {
        this.oemWhitelist = oemWhitelist;
    }

    public Map<String,String> getExcludedAppsVpn() {
        return this.excludedAppsVpn;
    }

    public void setExcludedAppsVpn(Map<String,String> excludedAppsVpn) {
        this.excludedAppsVpn = excludedAppsVpn;
    }

    public Map<String,String> getAlternateConnectHosts() {
        return this.alternateConnectHosts;
    }

    public void setAlternateConnectHosts(Map<String,String> alternateConnectHosts) {
        this.alternateConnectHosts = alternateConnectHosts;
    }

    public Map<String,String> getAlternateConnectBlacklistHosts() {
        return this.alternateConnectBlacklistHosts;
    }

    public void setAlternateConnectBlacklistHosts(Map<String,String> alternateConnectBlacklistHosts) {
        this.alternateConnectBlacklistHosts = alternateConnectBlacklistHosts;
    }

    public Map<String,String> getSupportedBillingMethods() {
        return this.supportedBillingMethods;
    }

    public void setSupportedBillingMethods(Map<String,String> supportedBillingMethods) {
        this.supportedBillingMethods = supportedBillingMethods;
    }

    public Map<String,String> getBlockedAddresses() {
        return this.blockedAddresses;
    }

    public void setBlockedAddresses(Map<String,String> blockedAddresses) {
        this.blockedAddresses = blockedAddresses;
    }

    public Map<String,BandwidthManagementConfig> getBandwidthManagement() {
        return this.bandwidthManagement;
    }

    public void setBandwidthManagement(Map<String,BandwidthManagementConfig> bandwidthManagement) {
        this.bandwidthManagement = bandwidthManagement;
    }

    public String[] getBrowserApps() {
        return this.browserApps;
    }

    public void setBrowserApps(String[] browserApps) {
        this.browserApps = browserApps;
    }

    public String[] getThrottledContentTypes() {
        return this.throttledContentTypes;
    }

    public void setThrottledContentTypes(String[] throttledContentTypes) {
        this.throttledContentTypes = throttledContentTypes;
    }

    public String[] getIpv6BlacklistedModels() {
        return this.ipv6BlacklistedModels;
    }

    public void setIpv6BlacklistedModels(String[] ipv6BlacklistedModels) {
        this.ipv6BlacklistedModels = ipv6BlacklistedModels;
    }

    public DataWhitelistAppConfig[] getOptimizeAppsWhitelist() {
        return this.optimizeAppsWhitelist;
    }

    public void setOptimizeAppsWhitelist(DataWhitelistAppConfig[] optimizeAppsWhitelist) {
        this.optimizeAppsWhitelist = optimizeAppsWhitelist;
    }

    public DataWhitelistDomainConfig[] getOptimizeDomainsWhitelist() {
        return this.optimizeDomainsWhitelist;
    }

    public void setOptimizeDomainsWhitelist(DataWhitelistDomainConfig[] optimizeDomainsWhitelist) {
        this.optimizeDomainsWhitelist = optimizeDomainsWhitelist;
    }

    public CaptivePortalCheckConfig[] getCaptivePortalChecks() {
        return this.captivePortalChecks;
    }

    public void setCaptivePortalChecks(CaptivePortalCheckConfig[] captivePortalChecks) {
        this.captivePortalChecks = captivePortalChecks;
    }

    public Map<String,AuthProviderConfig> getAuthProvider() {
        return this.authProvider;
    }

    public void setAuthProvider(Map<String,AuthProviderConfig> authProvider) {
        this.authProvider = authProvider;
    }

    public Map<String,PermissionRequestDialogConfig> getPermissionRequestDialogs() {
        return this.permissionRequestDialogs;
    }

    public void setPermissionRequestDialogs(Map<String,PermissionRequestDialogConfig> permissionRequestDialogs) {
        this.permissionRequestDialogs = permissionRequestDialogs;
    }

    public AkamaiWebApiConfig getAkamaiWebApi() {
        return this.akamaiWebApi;
    }

    public void setAkamaiWebApi(AkamaiWebApiConfig akamaiWebApi) {
        this.akamaiWebApi = akamaiWebApi;
    }

    public BillingConfig getBillingConfig() {
        return this.billingConfig;
    }

    public void setBillingConfig(BillingConfig billingConfig) {
        this.billingConfig = billingConfig;
    }

    public BlacklistConfig getBlacklistConfig() {
        return this.blacklistConfig;
    }

    public void setBlacklistConfig(BlacklistConfig blacklistConfig) {
        this.blacklistConfig = blacklistConfig;
    }

    public BlockedTrafficDetectionConfig getBlockedTrafficDetectionConfig() {
        return this.blockedTrafficDetectionConfig;
    }

    public void setBlockedTrafficDetectionConfig(BlockedTrafficDetectionConfig blockedTrafficDetectionConfig) {
        this.blockedTrafficDetectionConfig = blockedTrafficDetectionConfig;
    }

    public BrandingConfig getBrandingConfig() {
        return this.brandingConfig;
    }

    public void setBrandingConfig(BrandingConfig brandingConfig) {
        this.brandingConfig = brandingConfig;
    }

    public ByteBufferPoolConfig getByteBufferPoolConfig() {
        return this.byteBufferPoolConfig;
    }

    public void setByteBufferPoolConfig(ByteBufferPoolConfig byteBufferPoolConfig) {
        this.byteBufferPoolConfig = byteBufferPoolConfig;
    }

    public CacheLookupConfig getCacheLookup() {
        return this.cacheLookup;
    }

    public void setCacheLookup(CacheLookupConfig cacheLookup) {
        this.cacheLookup = cacheLookup;
    }

    public CacheResponseConfig getClientAccessPolicy() {
        return this.clientAccessPolicy;
    }

    public void setClientAccessPolicy(CacheResponseConfig clientAccessPolicy) {
        this.clientAccessPolicy = clientAccessPolicy;
    }

    public CacheResponseConfig getCrossDomain() {
        return this.crossDomain;
    }

    public void setCrossDomain(CacheResponseConfig crossDomain) {
        this.crossDomain = crossDomain;
    }

    public DataUsageAggregatorConfig getDataUsageAggregatorConfig() {
        return this.dataUsageAggregatorConfig;
    }

    public void setDataUsageAggregatorConfig(DataUsageAggregatorConfig dataUsageAggregatorConfig) {
        this.dataUsageAggregatorConfig = dataUsageAggregatorConfig;
    }

    public DataCompressionProxyForwardingConfig getDcpForwarding() {
        return this.dcpForwarding;
    }

    public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
        this.dcpForwarding = dcpForwarding;
    }

    public DiagnosticsConfig getDiagnosticsConfig() {
        return this.diagnosticsConfig;
    }

    public void setDiagnosticsConfig(DiagnosticsConfig diagnosticsConfig) {
        this.diagnosticsConfig = diagnosticsConfig;
    }

    public DnsConfig getDns() {
        return this.dns;
    }

    public void setDns(DnsConfig dns) {
        this.dns = dns;
    }

    public ExternalLinks getExternalLinks() {
        return this.externalLinks;
    }

    public void setExternalLinks(ExternalLinks externalLinks) {
        this.externalLinks = externalLinks;
    }

    public FeatureConfig getFeature() {
        return this.feature;
    }

    public void setFeature(FeatureConfig feature) {
        this.feature = feature;
    }

    public FeatureUIConfig getFeatureUI() {
        return this.featureUI;
    }

    public void setFeatureUI(FeatureUIConfig featureUI) {
        this.featureUI = featureUI;
    }

    public ManagedConfigurationConfig getManagedConfiguration() {
        return this.managedConfiguration;
    }

    public void setManagedConfiguration(ManagedConfigurationConfig managedConfiguration) {
        this.managedConfiguration = managedConfiguration;
    }

    public MenuConfig getMenuConfig() {
        return this.menuConfig;
    }

    public void setMenuConfig(MenuConfig menuConfig) {
        this.menuConfig = menuConfig;
    }

    public MITMConfig getMitmConfig() {
        return this.mitmConfig;
    }

    public void setMitmConfig(MITMConfig mitmConfig) {
        this.mitmConfig = mitmConfig;
    }

    public OpenWifiDetectionConfig getOpenWifiDetectionConfig() {
        return this.openWifiDetectionConfig;
    }

    public void setOpenWifiDetectionConfig(OpenWifiDetectionConfig openWifiDetectionConfig) {
        this.openWifiDetectionConfig = openWifiDetectionConfig;
    }

    public OptimizeConfig getOptimizeConfig() {
        return this.optimizeConfig;
    }

    public void setOptimizeConfig(OptimizeConfig optimizeConfig) {
        this.optimizeConfig = optimizeConfig;
    }

    public PacketTunnelConfig getPacketTunnel() {
        return this.packetTunnel;
    }

    public void setPacketTunnel(PacketTunnelConfig packetTunnel) {
        this.packetTunnel = packetTunnel;
    }

    public ProblemReportConfig getProblemReportConfig() {
        return this.problemReportConfig;
    }

    public void setProblemReportConfig(ProblemReportConfig problemReportConfig) {
        this.problemReportConfig = problemReportConfig;
    }

    public ReportConfig getReporting() {
        return this.reporting;
    }

    public void setReporting(ReportConfig reporting) {
        this.reporting = reporting;
    }

    public SetupWizardConfig getSetupWizardConfig() {
        return this.setupWizardConfig;
    }

    public void setSetupWizardConfig(SetupWizardConfig setupWizardConfig) {
        this.setupWizardConfig = setupWizardConfig;
    }

    public SimRestrictionConfig getSimRestrictionConfig() {
        return this.simRestrictionConfig;
    }

    public void setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig) {
        this.simRestrictionConfig = simRestrictionConfig;
    }

    public SSIDSettingsConfig getSsidSettingsConfig() {
        return this.ssidSettingsConfig;
    }

    public void setSsidSettingsConfig(SSIDSettingsConfig ssidSettingsConfig) {
        this.ssidSettingsConfig = ssidSettingsConfig;
    }

    public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
        return this.toggleEnabledUIConfig;
    }

    public void setToggleEnabledUIConfig(ToggleEnabledUIConfig toggleEnabledUIConfig) {
        this.toggleEnabledUIConfig = toggleEnabledUIConfig;
    }

    public TrialConfig getTrial() {
        return this.trial;
    }

    public void setTrial(TrialConfig trial) {
        this.trial = trial;
    }

    public DataUsagePermissionPromptConfig getUsagePermissionPromptConfig() {
        return this.usagePermissionPromptConfig;
    }

    public void setUsagePermissionPromptConfig(DataUsagePermissionPromptConfig usagePermissionPromptConfig) {
        this.usagePermissionPromptConfig = usagePermissionPromptConfig;
    }

    public WifiBondingConfig getWifiBonding() {
        return this.wifiBonding;
    }

    public void setWifiBonding(WifiBondingConfig wifiBonding) {
        this.wifiBonding = wifiBonding;
    }

    public WifiPrivacyOnlyProxyForwardingConfig getWifiPrivacyForwardingConfig() {
        return this.wifiPrivacyForwardingConfig;
    }

    public void setWifiPrivacyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig) {
        this.wifiPrivacyForwardingConfig = wifiPrivacyForwardingConfig;
    }

    public VpnConfig getVpn() {
        return this.vpn;
    }

    public void setVpn(VpnConfig vpn) {
        this.vpn = vpn;
    }

    public RestrictNetworkConfig getRestrictNetworkConfig() {
        return this.restrictNetworkConfig;
    }

    public void setRestrictNetworkConfig(RestrictNetworkConfig restrictNetworkConfig) {
        this.restrictNetworkConfig = restrictNetworkConfig;
    }

    public NotificationsConfig getNotifications() {
        return this.notifications;
    }

    public void setNotifications(NotificationsConfig notifications) {
        this.notifications = notifications;
    }

    public PortBlockConfig getTcpBlockConfig() {
        return this.tcpBlockConfig;
    }

    public void setTcpBlockConfig(PortBlockConfig tcpBlockConfig) {
        this.tcpBlockConfig = tcpBlockConfig;
    }

    public PortBlockConfig getUdpBlockConfig() {
        return this.udpBlockConfig;
    }

    public void setUdpBlockConfig(PortBlockConfig udpBlockConfig) {
        this.udpBlockConfig = udpBlockConfig;
    }

    public ActivationEmailConfig getActivationEmailConfig() {
        return this.activationEmailConfig;
    }

    public void setActivationEmailConfig(ActivationEmailConfig activationEmailConfig) {
        this.activationEmailConfig = activationEmailConfig;
    }

    public DataWhitelistUpdateNotificationConfig getOptimizeWhitelistUpdateConfig() {
        return this.optimizeWhitelistUpdateConfig;
    }

    public void setOptimizeWhitelistUpdateConfig(DataWhitelistUpdateNotificationConfig optimizeWhitelistUpdateConfig) {
        this.optimizeWhitelistUpdateConfig = optimizeWhitelistUpdateConfig;
    }

    public Boolean getMmcApprovePostDetailedStatsDefault() {
        return this.mmcApprovePostDetailedStatsDefault;
    }

    public void setMmcApprovePostDetailedStatsDefault(Boolean mmcApprovePostDetailedStatsDefault) {
        this.mmcApprovePostDetailedStatsDefault = mmcApprovePostDetailedStatsDefault;
    }

    public RequestResponseConfig[] getStubbedRequests() {
        return this.stubbedRequests;
    }

    public void setStubbedRequests(RequestResponseConfig[] stubbedRequests) {
        this.stubbedRequests = stubbedRequests;
    }

    public RequestResponseConfig[] getChromeDataCompressionProxyCanaryStubs() {
        return this.chromeDataCompressionProxyCanaryStubs;
    }

    public void setChromeDataCompressionProxyCanaryStubs(RequestResponseConfig[] chromeDataCompressionProxyCanaryStubs) {
        this.chromeDataCompressionProxyCanaryStubs = chromeDataCompressionProxyCanaryStubs;
    }

    public RequestMatcherConfig[] getHeuristicCacheLifetimeRequests() {
        return this.heuristicCacheLifetimeRequests;
    }

    public void setHeuristicCacheLifetimeRequests(RequestMatcherConfig[] heuristicCacheLifetimeRequests) {
        this.heuristicCacheLifetimeRequests = heuristicCacheLifetimeRequests;
    }

    /** The stubbed response for the request's URL; throws when none is configured for it. */
    public RequestResponseConfig getStubbedRequestConfig(boolean ignoreCase, String url, String host, String path)
            throws WrappedException {
        return firstResponseMatch(this.stubbedRequests, ignoreCase, url);
    }

    /** The canned answer to the compression proxy's canary request; throws when none matches. */
    public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean ignoreCase, String url, String host,
            String path) throws WrappedException {
        return firstResponseMatch(this.chromeDataCompressionProxyCanaryStubs, ignoreCase, url);
    }

    private static RequestResponseConfig firstResponseMatch(RequestResponseConfig[] configs, boolean ignoreCase, String url)
            throws WrappedException {
        // A null array is treated as empty: the loop is skipped and the method throws.
        if (configs != null) {
            for (RequestResponseConfig config : configs) {
                // Headers and body go in as null, so each matcher is tried on the URL alone. The
                // first match in array order wins.
                if (config.isMatch(ignoreCase, url, null, null)) {
                    return config;
                }
            }
        }
        throw new WrappedException("No response configured for url=" + url);
    }

    /** True when a heuristic cache lifetime applies to the request. */
    public boolean getUseHeuristicCacheLifetime(boolean ignoreCase, String url, String headers, String body) {
        // A null list means no request gets the heuristic lifetime; the first match ends the scan.
        if (this.heuristicCacheLifetimeRequests != null) {
            for (RequestMatcherConfig config : this.heuristicCacheLifetimeRequests) {
                if (config.isMatch(ignoreCase, url, headers, body)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The compression proxy settings for the current connection: on a Wi-Fi network that secure
     * Wi-Fi is to protect (the Wi-Fi privacy config matches it), a copy of the Wi-Fi privacy config;
     * otherwise a copy of the compression proxy config, forwarding only where data saving applies
     * (not on Wi-Fi unless Wi-Fi compression is allowed, not on Wi-Fi for a cellular-only config,
     * not when the network policy keeps to Wi-Fi only). The copy is set to the chosen server region
     * and compresses when {@code compressing}.
     */
    public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType connectionType,
            boolean isSecure, String securityType, boolean policyActive, boolean policyWifiOnly,
            boolean secureWifiAllowed, ServerRegion serverRegion, boolean allowWifiCompression,
            String networksToSecure, boolean metered, boolean protectSecureWifis, boolean placeShifting,
            PreferencesApi prefs, boolean compressing) {
        // Any other connection type takes the non-Wi-Fi rules below.
        boolean wifi = connectionType == ConnectionType.WIFI;
        DataCompressionProxyForwardingConfig config;
        // The privacy path needs Wi-Fi, secure Wi-Fi allowed and a privacy config.
        // protectSecureWifis skips the match entirely; otherwise a null networksToSecure is
        // matched as "1".
        if (wifi && secureWifiAllowed && this.wifiPrivacyForwardingConfig != null
                && (protectSecureWifis || this.wifiPrivacyForwardingConfig.isMatch(connectionType, isSecure, securityType,
                        networksToSecure == null ? "1" : networksToSecure))) {
            // A new instance is built from the stored config, so the setters below change it and
            // not the field.
            config = new WifiPrivacyOnlyProxyForwardingConfig(this.wifiPrivacyForwardingConfig);
            // Always on in this path, whatever compressing or the compression proxy's own flag
            // say.
            config.setEnableForwarding(true);
        } else {
            // Again a new instance, so the stored dcpForwarding keeps its settings.
            config = new DataCompressionProxyForwardingConfig(this.dcpForwarding);
            // Both the config's flag and the caller's compressing must hold; the checks below can
            // only turn forwarding off.
            boolean forward = this.dcpForwarding.isEnableForwarding() && compressing;
            // Uses the allowWifiCompression parameter, not the field. On Wi-Fi, forwarding stays
            // on only if Wi-Fi compression is allowed and the config is not cellular-only.
            if (wifi && (!allowWifiCompression || this.dcpForwarding.isEnableForwardingCellularOnly())) {
                forward = false;
            }
            // Off Wi-Fi, an active policy limited to Wi-Fi turns forwarding off. Example:
            // cellular, flag on, compressing, policyActive true and policyWifiOnly false keeps
            // forwarding on; policyWifiOnly true turns it off.
            if (!wifi && policyActive && policyWifiOnly) {
                forward = false;
            }
            config.setEnableForwarding(forward);
        }
        // A null region keeps the region of the config copied from.
        if (serverRegion != null) {
            config.setServerRegion(serverRegion);
        }
        // Set in both paths, so the privacy copy also carries the caller's compressing.
        config.setCompressing(compressing);
        return config;
    }

    public long getCommunicationErrorRetryIntervalInMillis() {
        return this.communicationErrorRetryIntervalInMillis;
    }

    public void setCommunicationErrorRetryIntervalInMillis(long communicationErrorRetryIntervalInMillis) {
        this.communicationErrorRetryIntervalInMillis = communicationErrorRetryIntervalInMillis;
    }

    public long getLicenseResubscribeAttemptIntervalInMillis() {
        return this.licenseResubscribeAttemptIntervalInMillis;
    }

    public void setLicenseResubscribeAttemptIntervalInMillis(long licenseResubscribeAttemptIntervalInMillis) {
        this.licenseResubscribeAttemptIntervalInMillis = licenseResubscribeAttemptIntervalInMillis;
    }

    public long getUnexpectedInitializationDisablePeriodMillis() {
        return this.unexpectedInitializationDisablePeriodMillis;
    }

    public void setUnexpectedInitializationDisablePeriodMillis(long unexpectedInitializationDisablePeriodMillis) {
        this.unexpectedInitializationDisablePeriodMillis = unexpectedInitializationDisablePeriodMillis;
    }

    public int getUnexpectedInitializationDisableThreshold() {
        return this.unexpectedInitializationDisableThreshold;
    }

    public void setUnexpectedInitializationDisableThreshold(int unexpectedInitializationDisableThreshold) {
        this.unexpectedInitializationDisableThreshold = unexpectedInitializationDisableThreshold;
    }

    /** The type of the auth provider configured under {@code name}; throws when none is. */
    public String getAuthProviderType(String name) throws WrappedException {
        // Throws through getAuthProvider when no provider is configured under the name.
        return getAuthProvider(name).getType();
    }

    /** The auth provider configured under {@code name}. */
    public AuthProviderConfig getAuthProvider(String name) throws WrappedException {
        // A null map, an unknown name and a null entry all end in the exception.
        AuthProviderConfig config = this.authProvider == null ? null : this.authProvider.get(name);
        if (config == null) {
            throw new WrappedException("No auth provider config for: " + name);
        }
        return config;
    }

    /** The dialog shown before asking for {@code permission}, or null when none is configured. */
    public PermissionRequestDialogConfig getPermissionRequestDialogConfig(String permission) {
        // Null for a null map or an unlisted permission.
        return this.permissionRequestDialogs == null ? null : this.permissionRequestDialogs.get(permission);
    }

    public boolean isBrowserApp(String packageName) {
        // Exact, case-sensitive package name match; each call scans the whole list.
        return packageName != null && this.browserApps != null && Arrays.asList(this.browserApps).contains(packageName);
    }

    public boolean isBrowserUserAgent(String userAgent) {
        // String.matches needs the whole user agent to match, hence the .* on both sides of the
        // default. The pattern is compiled on every call.
        return userAgent != null && this.chromeUserAgentRegEx != null && userAgent.matches(this.chromeUserAgentRegEx);
    }

    public boolean isIpv6BlacklistedModel(String model) {
        // Exact model string match; a null model or list gives false.
        return model != null && this.ipv6BlacklistedModels != null && Arrays.asList(this.ipv6BlacklistedModels).contains(model);
    }

    public boolean isBillingProviderSupported(com.velledex.agent.messaging.model.ProductBillingMethod method) {
        // Compares against the map's values, not its keys, using the enum constant's exact name.
        return this.supportedBillingMethods != null && method != null && this.supportedBillingMethods.containsValue(method.name());
    }

    public boolean isOptimizeWhitelistConfigured() {
        // Empty arrays count as not configured, the same as null.
        return (this.optimizeAppsWhitelist != null && this.optimizeAppsWhitelist.length > 0)
                || (this.optimizeDomainsWhitelist != null && this.optimizeDomainsWhitelist.length > 0);
    }

    /** Changes whenever the data whitelist (apps or domains) changes. */
    public int getDataWhitelistConfigHashCode() {
        // Arrays.hashCode gives 0 for a null array and 1 for an empty one, and otherwise rests on
        // each entry's own hashCode. Example: apps unset and domains empty give 31 × 0 + 1 = 1.
        return 31 * Arrays.hashCode(this.optimizeAppsWhitelist) + Arrays.hashCode(this.optimizeDomainsWhitelist);
    }

    /** The descriptions of every whitelisted app and domain, apps first. */
    public List<String> getDataWhitelistDescriptions() {
        // A new list on each call; apps come before domains, each in array order.
        List<String> descriptions = new ArrayList<>();
        if (this.optimizeAppsWhitelist != null) {
            for (DataWhitelistAppConfig config : this.optimizeAppsWhitelist) {
                descriptions.addAll(config.getDescriptions());
            }
        }
        if (this.optimizeDomainsWhitelist != null) {
            for (DataWhitelistDomainConfig config : this.optimizeDomainsWhitelist) {
                descriptions.addAll(config.getDescriptions());
            }
        }
        return descriptions;
    }

    /**
     * The whitelist entry that covers the request: the first app entry listing {@code uid}, else
     * the first domain entry matching {@code host}; null when none does.
     */
    public DataWhitelistConfig getDataWhitelistConfig(Integer uid, String host, HttpRequest request) {
        // App entries win over domain entries. A null uid skips the app check, a null host the
        // domain check.
        if (uid != null && this.optimizeAppsWhitelist != null) {
            for (DataWhitelistAppConfig config : this.optimizeAppsWhitelist) {
                if (config.isWhitelistedApp(uid)) {
                    return config;
                }
            }
        }
        if (host != null && this.optimizeDomainsWhitelist != null) {
            for (DataWhitelistDomainConfig config : this.optimizeDomainsWhitelist) {
                if (config.isWhitelistedDomain(host, request)) {
                    return config;
                }
            }
        }
        return null;
    }

    @Override
    public void validate() {
        // No null check here, unlike every section below, so vpn must never be null. The first
        // section that throws stops the rest from being checked.
        this.vpn.validate();
        if (this.billingConfig != null) {
            this.billingConfig.validate();
        }
        if (this.blacklistConfig != null) {
            this.blacklistConfig.validate();
        }
        if (this.blockedTrafficDetectionConfig != null) {
            this.blockedTrafficDetectionConfig.validate();
        }
        if (this.brandingConfig != null) {
            this.brandingConfig.validate();
        }
        if (this.byteBufferPoolConfig != null) {
            this.byteBufferPoolConfig.validate();
        }
        if (this.cacheLookup != null) {
            this.cacheLookup.validate();
        }
        if (this.dataUsageAggregatorConfig != null) {
            this.dataUsageAggregatorConfig.validate();
        }
        if (this.dcpForwarding != null) {
            this.dcpForwarding.validate();
        }
        if (this.diagnosticsConfig != null) {
            this.diagnosticsConfig.validate();
        }
        if (this.dns != null) {
            this.dns.validate();
        }
        if (this.feature != null) {
            this.feature.validate();
        }
        if (this.featureUI != null) {
            this.featureUI.validate();
        }
        if (this.managedConfiguration != null) {
            this.managedConfiguration.validate();
        }
        if (this.menuConfig != null) {
            this.menuConfig.validate();
        }
        if (this.mitmConfig != null) {
            this.mitmConfig.validate();
        }
        if (this.openWifiDetectionConfig != null) {
            this.openWifiDetectionConfig.validate();
        }
        if (this.optimizeConfig != null) {
            this.optimizeConfig.validate();
        }
        if (this.packetTunnel != null) {
            this.packetTunnel.validate();
        }
        if (this.problemReportConfig != null) {
            this.problemReportConfig.validate();
        }
        if (this.reporting != null) {
            this.reporting.validate();
        }
        if (this.setupWizardConfig != null) {
            this.setupWizardConfig.validate();
        }
        if (this.simRestrictionConfig != null) {
            this.simRestrictionConfig.validate();
        }
        if (this.ssidSettingsConfig != null) {
            this.ssidSettingsConfig.validate();
        }
        if (this.toggleEnabledUIConfig != null) {
            this.toggleEnabledUIConfig.validate();
        }
        if (this.trial != null) {
            this.trial.validate();
        }
        if (this.usagePermissionPromptConfig != null) {
            this.usagePermissionPromptConfig.validate();
        }
        if (this.wifiBonding != null) {
            this.wifiBonding.validate();
        }
        if (this.wifiPrivacyForwardingConfig != null) {
            this.wifiPrivacyForwardingConfig.validate();
        }
        // Every whitelist entry is checked as well.
        if (this.optimizeAppsWhitelist != null) {
            for (DataWhitelistAppConfig config : this.optimizeAppsWhitelist) {
                config.validate();
            }
        }
        if (this.optimizeDomainsWhitelist != null) {
            for (DataWhitelistDomainConfig config : this.optimizeDomainsWhitelist) {
                config.validate();
            }
        }
        // Checked last, so a failing section above is reported before a negative maxLogFiles.
        if (this.maxLogFiles < 0) {
            throw new IllegalArgumentException("maxLogFiles must not be negative");
        }
    }

    /**
     * One captive-portal probe: {@link #getUrl()} is fetched and, on an open network, answers with
     * {@link #getExpectedStatusCode()}.
     */
    public static class CaptivePortalCheckConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        private String url;
        private Map<String, String> requestHeaders;
        /**
         * Connect 5000 and request 10000, five and ten seconds if counted in milliseconds.
         */
        private int connectTimeout = 5000;
        private int requestTimeout = 10000;
        /**
         * 204 No Content is the usual answer of an open network to such a probe; a captive portal
         * tends to answer with a redirect or a login page instead.
         */
        private int expectedStatusCode = 204;
        private boolean stopOnMatch = true;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getRequestTimeout() {
            return requestTimeout;
        }

        public void setRequestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
        }

        public int getExpectedStatusCode() {
            return expectedStatusCode;
        }

        public void setExpectedStatusCode(int expectedStatusCode) {
            this.expectedStatusCode = expectedStatusCode;
        }

        public boolean isStopOnMatch() {
            return stopOnMatch;
        }

        public void setStopOnMatch(boolean stopOnMatch) {
            this.stopOnMatch = stopOnMatch;
        }

        /** True when the response is the one an open (not captive) network gives. */
        public boolean isMatch(HttpResponse response) {
            // A missing response or status line counts as no match.
            return response != null && response.statusLine != null
                    && response.statusLine.statusCode == this.expectedStatusCode;
        }

        @Override
        public void validate() {
            // Only the URL is required; every other field has a default.
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("Captive portal check needs a url");
            }
        }
    }

    /** The VPN interface: MTU, tests and restart behaviour. */
    public static class VpnConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        /**
         * 1500 is the usual Ethernet MTU; validate() refuses anything under 576.
         */
        private int mtu = 1500;
        private String proxyTestUrl;
        private long vpnTestDelayMS = 1000;
        private int maxDnsReaderRecreates = 5;
        private boolean disableWhileHotspot = true;
        private boolean udpUseExplicitLocalAddress = false;
        private boolean promptVpnPermissionOnResume = false;
        private boolean alwaysAddDns = false;
        private boolean alwaysAddIpv4Route = false;
        private boolean ipV6Allowed = false;
        private long resumeAfterExitDelayMS = 0;
        /**
         * Empty, not null, by default; a model listed here waits only while resumeAfterExitDelayMS
         * is above 0.
         */
        private String[] resumeDelayModels = new String[0];
        private String sessionName = "VPN";
        private long bondingPauseNetworkIdleMS = 0;
        private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public String getProxyTestUrl() {
            return proxyTestUrl;
        }

        public void setProxyTestUrl(String proxyTestUrl) {
            this.proxyTestUrl = proxyTestUrl;
        }

        public long getVpnTestDelayMS() {
            return vpnTestDelayMS;
        }

        public void setVpnTestDelayMS(long vpnTestDelayMS) {
            this.vpnTestDelayMS = vpnTestDelayMS;
        }

        public int getMaxDnsReaderRecreates() {
            return maxDnsReaderRecreates;
        }

        public void setMaxDnsReaderRecreates(int maxDnsReaderRecreates) {
            this.maxDnsReaderRecreates = maxDnsReaderRecreates;
        }

        public boolean isDisableWhileHotspot() {
            return disableWhileHotspot;
        }

        public void setDisableWhileHotspot(boolean disableWhileHotspot) {
            this.disableWhileHotspot = disableWhileHotspot;
        }

        public boolean isUdpUseExplicitLocalAddress() {
            return udpUseExplicitLocalAddress;
        }

        public void setUdpUseExplicitLocalAddress(boolean udpUseExplicitLocalAddress) {
            this.udpUseExplicitLocalAddress = udpUseExplicitLocalAddress;
        }

        /**
         * Returns the same field as shouldPromptVpnPermissionOnResume().
         */
        public boolean getPromptVpnPermissionOnResume() {
            return promptVpnPermissionOnResume;
        }

        public void setPromptVpnPermissionOnResume(boolean promptVpnPermissionOnResume) {
            this.promptVpnPermissionOnResume = promptVpnPermissionOnResume;
        }

        public boolean isAlwaysAddDns() {
            return alwaysAddDns;
        }

        public void setAlwaysAddDns(boolean alwaysAddDns) {
            this.alwaysAddDns = alwaysAddDns;
        }

        public boolean isAlwaysAddIpv4Route() {
            return alwaysAddIpv4Route;
        }

        public void setAlwaysAddIpv4Route(boolean alwaysAddIpv4Route) {
            this.alwaysAddIpv4Route = alwaysAddIpv4Route;
        }

        /**
         * Returns the same field as allowIpV6().
         */
        public boolean getIpV6Allowed() {
            return ipV6Allowed;
        }

        public void setIpV6Allowed(boolean ipV6Allowed) {
            this.ipV6Allowed = ipV6Allowed;
        }

        public long getResumeAfterExitDelayMS() {
            return resumeAfterExitDelayMS;
        }

        public void setResumeAfterExitDelayMS(long resumeAfterExitDelayMS) {
            this.resumeAfterExitDelayMS = resumeAfterExitDelayMS;
        }

        public String[] getResumeDelayModels() {
            return resumeDelayModels;
        }

        public void setResumeDelayModels(String[] resumeDelayModels) {
            this.resumeDelayModels = resumeDelayModels;
        }

        public String getSessionName() {
            return sessionName;
        }

        public void setSessionName(String sessionName) {
            this.sessionName = sessionName;
        }

        public long getBondingPauseNetworkIdleMS() {
            return bondingPauseNetworkIdleMS;
        }

        public void setBondingPauseNetworkIdleMS(long bondingPauseNetworkIdleMS) {
            this.bondingPauseNetworkIdleMS = bondingPauseNetworkIdleMS;
        }

        public DeferredPacketConfig getDeferredPacketConfig() {
            return deferredPacketConfig;
        }

        public void setDeferredPacketConfig(DeferredPacketConfig deferredPacketConfig) {
            this.deferredPacketConfig = deferredPacketConfig;
        }

        public boolean shouldPromptVpnPermissionOnResume() {
            return promptVpnPermissionOnResume;
        }

        public boolean allowIpV6() {
            return ipV6Allowed;
        }

        /** True when {@code model} is one of the models that must wait before the VPN restarts. */
        public boolean shouldUseResumeDelay(String model) {
            // All of these must hold: a positive delay, a non-null model, and that exact model
            // string in the list. With the default delay of 0 no model waits.
            return resumeAfterExitDelayMS > 0 && model != null && resumeDelayModels != null
                    && Arrays.asList(resumeDelayModels).contains(model);
        }

        /** How many TCP handlers may open at once, and how long packets over that wait. */
        public static class DeferredPacketConfig implements MoboConfigBase {
            private static final long serialVersionUID = 1L;
            private boolean deferPackets = false;
            /**
             * Defaults of 64 handlers at once and a 100 ms wait; deferPackets is off by default.
             */
            private int concurrentHandlerLimit = 64;
            private long deferralDelayMS = 100;

            public boolean isDeferPackets() {
                return deferPackets;
            }

            public void setDeferPackets(boolean deferPackets) {
                this.deferPackets = deferPackets;
            }

            public int getConcurrentHandlerLimit() {
                return concurrentHandlerLimit;
            }

            public void setConcurrentHandlerLimit(int concurrentHandlerLimit) {
                this.concurrentHandlerLimit = concurrentHandlerLimit;
            }

            public long getDeferralDelayMS() {
                return deferralDelayMS;
            }

            public void setDeferralDelayMS(long deferralDelayMS) {
                this.deferralDelayMS = deferralDelayMS;
            }

            @Override
            public void validate() {
                // A zero or negative limit is refused, even while deferPackets is off.
                if (concurrentHandlerLimit <= 0) {
                    throw new IllegalArgumentException("concurrentHandlerLimit must be positive");
                }
            }
        }

        @Override
        public void validate() {
            // 576 is the IPv4 datagram size every host must accept; a smaller MTU is refused.
            if (mtu < 576) {
                throw new IllegalArgumentException("VPN mtu too small: " + mtu);
            }
            // Called without a null check, so deferredPacketConfig must not be set to null.
            deferredPacketConfig.validate();
        }
    }

    /** Which networks are restricted, and the apps and hosts let through or kept out. */
    public static class RestrictNetworkConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        /**
         * Both flags are off by default and the four lists start null.
         */
        private boolean wifi = false;
        private boolean cellular = false;
        private String[] appWhitelist;
        private String[] appBlacklist;
        private String[] hostWhitelistRegex;
        private String[] hostBlacklistRegex;

        public boolean isWifi() {
            return wifi;
        }

        public void setWifi(boolean wifi) {
            this.wifi = wifi;
        }

        public boolean isCellular() {
            return cellular;
        }

        public void setCellular(boolean cellular) {
            this.cellular = cellular;
        }

        public String[] getAppWhitelist() {
            return appWhitelist;
        }

        public void setAppWhitelist(String[] appWhitelist) {
            this.appWhitelist = appWhitelist;
        }

        public String[] getAppBlacklist() {
            return appBlacklist;
        }

        public void setAppBlacklist(String[] appBlacklist) {
            this.appBlacklist = appBlacklist;
        }

        public String[] getHostWhitelistRegex() {
            return hostWhitelistRegex;
        }

        public void setHostWhitelistRegex(String[] hostWhitelistRegex) {
            this.hostWhitelistRegex = hostWhitelistRegex;
        }

        public String[] getHostBlacklistRegex() {
            return hostBlacklistRegex;
        }

        public void setHostBlacklistRegex(String[] hostBlacklistRegex) {
            this.hostBlacklistRegex = hostBlacklistRegex;
        }


        /**
         * Nothing is checked; the host patterns are not compiled here, so a bad regex is not
         * caught at load.
         */
        @Override
        public void validate() {
        }
    }

    /** How often the add-security prompt may be dismissed before it stops showing. */
    public static class NotificationsConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        /**
         * Three times each by default, for insecure and for secure networks.
         */
        private int addSecurityInsecureNetworkProceedWithoutTimes = 3;
        private int addSecuritySecureNetworkProceedWithoutTimes = 3;

        public int getAddSecurityInsecureNetworkProceedWithoutTimes() {
            return addSecurityInsecureNetworkProceedWithoutTimes;
        }

        public void setAddSecurityInsecureNetworkProceedWithoutTimes(int addSecurityInsecureNetworkProceedWithoutTimes) {
            this.addSecurityInsecureNetworkProceedWithoutTimes = addSecurityInsecureNetworkProceedWithoutTimes;
        }

        public int getAddSecuritySecureNetworkProceedWithoutTimes() {
            return addSecuritySecureNetworkProceedWithoutTimes;
        }

        public void setAddSecuritySecureNetworkProceedWithoutTimes(int addSecuritySecureNetworkProceedWithoutTimes) {
            this.addSecuritySecureNetworkProceedWithoutTimes = addSecuritySecureNetworkProceedWithoutTimes;
        }


        @Override
        public void validate() {
        }
    }

    /** Ports whose traffic is dropped, except for the listed apps or hosts. */
    public static class PortBlockConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        /**
         * Empty, not null, by default: no port is blocked and no app is exempt.
         */
        private int[] ports = new int[0];
        private String[] allowedApps = new String[0];

        public int[] getPorts() {
            return ports;
        }

        public void setPorts(int[] ports) {
            this.ports = ports;
        }

        public String[] getAllowedApps() {
            return allowedApps;
        }

        public void setAllowedApps(String[] allowedApps) {
            this.allowedApps = allowedApps;
        }

        /** True when traffic to {@code port} is blocked for every app. */
        public boolean isBlocked(int port) {
            // A null ports array blocks nothing; each call scans the array in order.
            if (ports != null) {
                for (int p : ports) {
                    if (p == port) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** True when traffic from {@code source} (an app or host) to {@code port} is blocked. */
        public boolean isBlocked(String source, int port) {
            // Blocked when the port is listed and the source is not exempt; a null source or a
            // null allowedApps exempts nothing. Example: ports {443}, allowedApps {"a.b"}: ("a.b",
            // 443) false, ("c.d", 443) true, (null, 443) true, ("c.d", 80) false.
            return isBlocked(port) && (source == null || allowedApps == null || !Arrays.asList(allowedApps).contains(source));
        }

        /**
         * Nothing is checked; port numbers are kept as given, in range or not.
         */
        @Override
        public void validate() {
        }
    }

    /** The e-mail the user sends to get an activation. */
    public static class ActivationEmailConfig implements MoboConfigBase {
        private static final long serialVersionUID = 1L;
        /**
         * Every field starts empty, not null, so a section left out still reads as an empty
         * e-mail.
         */
        private String[] recipients = new String[0];
        private String[] ccs = new String[0];
        private String[] bccs = new String[0];
        private String subject = "";
        private String body = "";

        public String[] getRecipients() {
            return recipients;
        }

        public void setRecipients(String[] recipients) {
            this.recipients = recipients;
        }

        public String[] getCcs() {
            return ccs;
        }

        public void setCcs(String[] ccs) {
            this.ccs = ccs;
        }

        public String[] getBccs() {
            return bccs;
        }

        public void setBccs(String[] bccs) {
            this.bccs = bccs;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }


        /**
         * Nothing is checked; an empty recipient list passes.
         */
        @Override
        public void validate() {
        }
    }
}
