/*
 * Maps each preference key to its default PrefValue by switching on the key's enum ordinal. Fixed
 * defaults come from shared static constants. Config-driven defaults are built on each call from
 * the global configuration fetched at the start of getDefault, and time-based ones come from the
 * clock in counters or from the system time. Nothing is cached, so every call reads the
 * configuration again. Keys whose ordinal has no case get null, which BasePreferences.getStringSet
 * reports as an IllegalStateException.
 */
package app.prefs;

import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.HashSet;

/**
 * Supplies the default value for each preference key.
 */
public class PrefDefaults {
    /**
     * Shared constants: every case that returns one of these hands back the same instance, whereas
     * cases that call new PrefValue create a fresh object per call.
     */
    public static final PrefValue EMPTY_STRING = new PrefValue(PrefValue.ValueKind.STATIC, "");
    /**
     * The cast picks the String overload for the null, so this default carries string type rather
     * than matching another constructor.
     */
    public static final PrefValue NULL_STRING = new PrefValue(PrefValue.ValueKind.STATIC, (String)null);
    public static final PrefValue ZERO_INT = new PrefValue(PrefValue.ValueKind.STATIC, 0);
    public static final PrefValue ZERO_LONG = new PrefValue(PrefValue.ValueKind.STATIC, 0L);
    public static final PrefValue MINUS_ONE_LONG = new PrefValue(PrefValue.ValueKind.STATIC, -1L);
    public static final PrefValue FALSE = new PrefValue(PrefValue.ValueKind.STATIC, false);
    public static final PrefValue TRUE = new PrefValue(PrefValue.ValueKind.STATIC, true);

    /**
     * One HashSet instance shared by every key that defaults to EMPTY_SET.
     */
    public static final PrefValue EMPTY_SET = new PrefValue(PrefValue.ValueKind.STATIC, new HashSet<String>());
    /**
     * Returned only by case 11.
     */
    public static final PrefValue NINE = new PrefValue(PrefValue.ValueKind.STATIC, 9);

    /**
     * Clock read by the time-stamped defaults in cases 33 to 35 and 49; case 54 reads
     * System.currentTimeMillis directly instead.
     */
    public final Clock counters;

    /**
     * Always uses a new SystemTimeSource; no constructor accepts a different clock.
     */
    public PrefDefaults() {
        this.counters = new SystemTimeSource();
    }


    public PrefValue getDefault(PrefKey key) {
        // Local aliases for the two kinds. Most config reads and per-call values are dynamic, but
        // cases 33 to 35, 67, 86, 91, 135 and 309 build static values.
        PrefValue.ValueKind staticKind = PrefValue.ValueKind.STATIC;
        PrefValue.ValueKind dynamic = PrefValue.ValueKind.DYNAMIC;
        // Fetched before the switch on every call, even for keys that return a constant, so each
        // dynamic default reflects the configuration at the moment of the call.
        GlobalConfig base = MoboConfigInstance.get().getGlobal();
        // cases follow the declaration order of PrefKey
        switch (key.ordinal()) {
            // Defaults read from the global configuration are wrapped as new dynamic values, while
            // plain literals mostly reuse the static constants.
            case 0: return new PrefValue(dynamic, base.isSaveToSdCard());
            case 1: return EMPTY_STRING;
            case 2: return EMPTY_STRING;
            case 3: return FALSE;
            case 4: return new PrefValue(dynamic, base.isEnableOnReboot());
            case 5: return new PrefValue(dynamic, base.getLogLevel());
            case 6: return new PrefValue(dynamic, base.isEnabledDefault());
            case 7: return TRUE;
            case 8: return ZERO_INT;
            case 9: return FALSE;
            case 10: return new PrefValue(dynamic, base.getDynamicCacheTotalSizePercentDefault());
            // Depends on a flag read at call time: the key defaults to 9 when PlatformFlags.enabledFlag is
            // true and to 0 otherwise.
            case 11: return PlatformFlags.enabledFlag ? NINE : ZERO_INT;
            // Empty string-set defaults return the shared EMPTY_SET, so getStringSet passes that
            // same instance to the store as the fallback for these keys.
            case 12: return EMPTY_SET;
            case 13: return FALSE;
            case 14: return FALSE;
            case 15: return FALSE;
            case 16: return ZERO_INT;
            case 17: return ZERO_INT;
            case 18: return ZERO_LONG;
            // Ordinals 19 to 21 have no case and reach the null return, as do 27, 28, 37, 42, 70,
            // 76, 77, 79, 80, 157, 189, 213, 215, 262, 308 and every ordinal above 325.
            case 22: return new PrefValue(dynamic, base.isEnableChromeDataCompressionProxyCaching());
            case 23: return new PrefValue(dynamic, base.isShowNotificationBar());
            case 24: return new PrefValue(dynamic, base.isPerSiteShowing());
            case 25: return FALSE;
            case 26: return FALSE;
            case 29: return new PrefValue(dynamic, base.isUseProcReader());
            case 30: return new PrefValue(dynamic, base.isPostUsageStatsDefault());
            case 31: return ZERO_LONG;
            case 32: return new PrefValue(dynamic, base.getStatsEnabled());
            // Cases 33 to 35 are static in kind yet read the clock at call time, so a call at time
            // T returns T and a later call returns a later value.
            case 33: return new PrefValue(staticKind, counters.getTimeMillis());
            case 34: return new PrefValue(staticKind, counters.getTimeMillis());
            case 35: return new PrefValue(staticKind, counters.getTimeMillis());
            case 36: return new PrefValue(dynamic, base.isAutoUpdate());
            case 38: return NULL_STRING;
            case 39: return NULL_STRING;
            case 40: return FALSE;
            case 41: return new PrefValue(dynamic, base.getServerRegion());
            case 43: return ZERO_LONG;
            // A new dynamic zero, unlike the static ZERO_LONG returned by neighbouring cases; the
            // kinds differ although the number is the same.
            case 44: return new PrefValue(dynamic, 0L);
            case 45: return MINUS_ONE_LONG;
            case 46: return FALSE;
            case 47: return EMPTY_STRING;
            case 48: return EMPTY_STRING;
            // Dynamic timestamp from counters, while case 54 below gets a timestamp from
            // System.currentTimeMillis instead.
            case 49: return new PrefValue(dynamic, counters.getTimeMillis());
            case 50: return new PrefValue(dynamic, base.isWifiVideoThrottlingEnabled());
            case 51: return new PrefValue(dynamic, base.getMaxKbps());
            case 52: return EMPTY_SET;
            case 53: return FALSE;
            case 54: return new PrefValue(dynamic, System.currentTimeMillis());
            case 55: return MINUS_ONE_LONG;
            case 56: return ZERO_LONG;
            case 57: return new PrefValue(dynamic, base.getDebugMode());
            case 58: return new PrefValue(dynamic, base.getLicenseActive());
            case 59: return ZERO_LONG;
            case 60: return ZERO_LONG;
            case 61: return FALSE;
            case 62: return TRUE;
            case 63: return EMPTY_STRING;
            case 64: return NULL_STRING;
            case 65: return new PrefValue(dynamic, base.isDuplicateResponseDetection());
            // When the data-saver hide flag is set, the level is forced to "0"; otherwise the
            // optimize config's level is used. Case 93 applies the same rule.
            case 66: return new PrefValue(dynamic, !base.isHideDataSaver() ? base.getOptimizeConfig().getLevel() : "0");
            case 67: return new PrefValue(staticKind, base.getOptimizeConfig().isRoamingOnly());
            // True only when wifi privacy is on and the secure-wifi hide flag is off.
            case 68: return new PrefValue(dynamic, base.isWifiPrivacy() && !base.isHideSecureWifi());
            case 69: return TRUE;
            case 71: return EMPTY_STRING;
            case 72: return new PrefValue(dynamic, base.getDns().getDefaultEntry());
            // All three must hold: DNS enabled, DNS available and the safe-web hide flag off; if
            // any one fails the default is false.
            case 73: return new PrefValue(dynamic, base.getDns().isEnabled() && base.getDns().isAvailable() && !base.isHideSafeWeb());
            case 74: return FALSE;
            case 75: return new PrefValue(dynamic, base.getDns().getMethod());
            case 78: return new PrefValue(dynamic, base.getDns().getDefaultEntry());
            case 81: return FALSE;
            case 82: return FALSE;
            case 83: return FALSE;
            case 84: return FALSE;
            case 85: return FALSE;
            case 86: return new PrefValue(staticKind, base.isActivateSecureWifiPurchasing());
            case 87: return EMPTY_SET;
            // Same pattern as case 73, applied to the blacklist config: enabled, not hidden by the
            // safe-web flag, and available.
            case 88: return new PrefValue(dynamic, base.getBlacklistConfig().isEnabled() && !base.isHideSafeWeb() && base.getBlacklistConfig().isAvailable());
            case 89: return new PrefValue(dynamic, base.getBlacklistConfig().getBlacklistCategory());
            case 90: return new PrefValue(dynamic, base.getNetworksToSecureLevel());
            // Case 90 keeps the raw level, while this case stores its string form as a static
            // value; a level of 2 gives "2".
            case 91: return new PrefValue(staticKind, "" + base.getNetworksToSecureLevel());
            case 92: return FALSE;
            case 93: return new PrefValue(dynamic, !base.isHideDataSaver() ? base.getOptimizeConfig().getLevel() : "0");
            case 94: return FALSE;
            case 95: return FALSE;
            case 96: return new PrefValue(dynamic, "show me the prefs!");
            case 97: return EMPTY_STRING;
            case 98: return FALSE;
            case 99: return ZERO_LONG;
            case 100: return new PrefValue(dynamic, base.getAllowWifiCompression());
            case 101: return FALSE;
            case 102: return FALSE;
            case 103: return new PrefValue(dynamic, base.getDataWhitelistConfigHashCode());
            case 104: return FALSE;
            case 105: return FALSE;
            case 106: {
                // names of the bandwidth management configs that are enabled
                HashSet<String> enabledNames = new HashSet<>();
                // A null bandwidth-management map yields an empty set instead of an exception;
                // disabled configs are skipped and equal names collapse into one entry.
                if (base.getBandwidthManagement() != null) {
                    for (BandwidthManagementConfig config : base.getBandwidthManagement().values()) {
                        if (config.isEnabled()) {
                            enabledNames.add(config.getName());
                        }
                    }
                }
                // A new set is built on each call, so the result is never shared between calls.
                return new PrefValue(dynamic, enabledNames);
            }
            case 107: return EMPTY_STRING;
            case 108: return FALSE;
            case 109: return FALSE;
            case 110: return FALSE;
            case 111: return FALSE;
            case 112: return EMPTY_STRING;
            case 113: return NULL_STRING;
            case 114: return MINUS_ONE_LONG;
            case 115: return MINUS_ONE_LONG;
            // Load balancing defaults to on only when the bonding config enables it and
            // isHideLanriLix is false; case 122 gates the double-tap flag the same way.
            case 116: return new PrefValue(dynamic, base.getWifiBonding().isLBenabled() && !base.isHideLanriLix());
            case 117: return new PrefValue(dynamic, base.getWifiBonding().getLBpercent());
            // Cases 118 and 119, and several later ones, fetch the global configuration again
            // instead of using base.
            case 118: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold());
            case 119: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().isLBRoaming());
            case 120: return new PrefValue(dynamic, base.getWifiBonding().isEnableQualityAutoswitch());
            case 121: return new PrefValue(dynamic, base.getWifiBonding().isResetHandlersOnSwitch());
            case 122: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().isDoubleTap() && !base.isHideLanriLix());
            // The RSSI threshold is stored as decimal text, so -70 becomes "-70"; case 251 does
            // the same for the VPN MTU.
            case 123: return new PrefValue(dynamic, Integer.toString(MoboConfigInstance.get().getGlobal().getWifiBonding().getDTminRssi()));
            case 124: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiConnectionsThreshold());
            case 125: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiReadsThreshold());
            case 126: return EMPTY_SET;
            case 127: return EMPTY_SET;
            case 128: return FALSE;
            case 129: return FALSE;
            case 130: return FALSE;
            case 131: return ZERO_INT;
            case 132: return ZERO_LONG;
            case 133: return new PrefValue(dynamic, base.getUpdateNotificationIntervalTime());
            // The version comes from a static call on the config class rather than from base.
            case 134: return new PrefValue(dynamic, MoboConfig.getCurrentVersion());
            case 135: return new PrefValue(staticKind, base.getFreePeriod());
            case 136: return new PrefValue(dynamic, base.getManagementConsoleAddress());
            case 137: return new PrefValue(dynamic, base.getDownloadUrl());
            case 138: return new PrefValue(dynamic, base.getProblemReportServerAddress());
            case 139: return new PrefValue(dynamic, base.getProblemReportSSL());
            case 140: return NULL_STRING;
            case 141: return new PrefValue(dynamic, base.isForwardAllCellularTraffic());
            // FALSE only when both the app whitelist and the host whitelist regex are null; if
            // either is present the result is TRUE, using the shared constants.
            case 142: return base.getRestrictNetworkConfig().getAppWhitelist() == null
                    && base.getRestrictNetworkConfig().getHostWhitelistRegex() == null ? FALSE : TRUE;
            case 143: return FALSE;
            case 144: return EMPTY_STRING;
            case 145: return new PrefValue(dynamic, base.isProtectSecureWifis());
            case 146: return new PrefValue(dynamic, base.isAutoWhitelistSecureWifis());
            case 147: return FALSE;
            case 148: return EMPTY_STRING;
            case 149: return EMPTY_SET;
            case 150: return ZERO_LONG;
            case 151: return FALSE;
            case 152: return new PrefValue(dynamic, base.isWifiCaching());
            case 153: return FALSE;
            case 154: return FALSE;
            case 155: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());
            case 156: return FALSE;
            case 158: return FALSE;
            case 159: return EMPTY_STRING;
            case 160: return EMPTY_SET;
            case 161: return ZERO_INT;
            case 162: return MINUS_ONE_LONG;
            case 163: return FALSE;
            case 164: return ZERO_LONG;
            case 165: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM());
            case 166: return FALSE;
            case 167: return ZERO_LONG;
            // A dynamic int of -1, distinct from the long MINUS_ONE_LONG constant.
            case 168: return new PrefValue(dynamic, -1);
            // A literal file-name default, built as a new dynamic value on each call.
            case 169: return new PrefValue(dynamic, "mobo_config.yml");
            case 170: return NULL_STRING;
            case 171: return ZERO_LONG;
            case 172: return FALSE;
            case 173: return FALSE;
            case 174: return FALSE;
            case 175: return FALSE;
            case 176: return FALSE;
            case 177: return ZERO_LONG;
            case 178: return FALSE;
            case 179: return ZERO_LONG;
            case 180: return EMPTY_STRING;
            case 181: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().isPlaceShifting());
            case 182: return FALSE;
            case 183: return NULL_STRING;
            case 184: return FALSE;
            case 185: return FALSE;
            case 186: return EMPTY_SET;
            case 187: return FALSE;
            case 188: return FALSE;
            case 190: return TRUE;
            case 191: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().isEnabled());
            case 192: return EMPTY_STRING;
            case 193: return ZERO_LONG;
            case 194: return EMPTY_STRING;
            case 195: return ZERO_LONG;
            case 196: return EMPTY_SET;
            case 197: return new PrefValue(dynamic, base.getSsidSettingsConfig().getAutoSecureWhitelist());
            case 198: return new PrefValue(dynamic, base.getSsidSettingsConfig().getAutoSecureBlacklist());
            case 199: return FALSE;
            case 200: return EMPTY_STRING;
            case 201: return NULL_STRING;
            case 202: return NULL_STRING;
            case 203: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
            case 204: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getWifiBonding().isLoadBalanceThrottledRequests());
            case 205: return FALSE;
            case 206: return FALSE;
            case 207: return NULL_STRING;
            case 208: return FALSE;
            case 209: return ZERO_LONG;
            case 210: return ZERO_LONG;
            case 211: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getMinProviderQueryInterval());
            case 212: return FALSE;
            case 214: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getBillingConfig().getSubExpirationGracePeriodMS());
            case 216: return FALSE;
            case 217: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getBillingConfig().getItunesSubExpirationGracePeriodMS());
            case 218: return FALSE;
            case 219: return FALSE;
            case 220: return FALSE;
            case 221: return FALSE;
            case 222: return FALSE;
            case 223: return ZERO_LONG;
            case 224: return FALSE;
            case 225: return ZERO_LONG;
            case 226: return FALSE;
            // Stores the enum constant's name, "STOPPED", as a string.
            case 227: return new PrefValue(dynamic, ServiceState2.STOPPED.name());
            // New dynamic false values, unlike the shared static FALSE in the surrounding cases.
            case 228: return new PrefValue(dynamic, false);
            case 229: return FALSE;
            case 230: return new PrefValue(dynamic, false);
            case 231: return EMPTY_SET;
            case 232: return EMPTY_SET;
            case 233: return EMPTY_SET;
            case 234: return FALSE;
            case 235: return FALSE;
            // Cases 236 to 239 mirror the four flags of the feature config one to one.
            case 236: return new PrefValue(dynamic, base.getFeature().isSecureEnabled());
            case 237: return new PrefValue(dynamic, base.getFeature().isOptimizeEnabled());
            case 238: return new PrefValue(dynamic, base.getFeature().isBondEnabled());
            case 239: return new PrefValue(dynamic, base.getFeature().isBlockEnabled());
            case 240: return EMPTY_SET;
            case 241: return FALSE;
            case 242: return FALSE;
            case 243: return EMPTY_STRING;
            case 244: return FALSE;
            case 245: return MINUS_ONE_LONG;
            case 246: return NULL_STRING;
            case 247: return NULL_STRING;
            case 248: return NULL_STRING;
            // TRUE exactly when the setup wizard config names a step with an activation link, and
            // FALSE when that key is null.
            case 249: return base.getSetupWizardConfig().getKeyForStepWithActivationLink() == null ? FALSE : TRUE;
            case 250: return FALSE;
            case 251: return new PrefValue(dynamic, Integer.toString(base.getVpn().getMtu()));
            case 252: return new PrefValue(dynamic, MoboConfigInstance.get().getGlobal().getConnPollerAlarmInterval());
            case 253: return EMPTY_SET;
            case 254: return FALSE;
            case 255: return FALSE;
            case 256: return FALSE;
            case 257: return FALSE;
            case 258: return EMPTY_SET;
            case 259: return NULL_STRING;
            case 260: return ZERO_LONG;
            case 261: return ZERO_INT;
            // Cases 263, 268 and 269 take their flags from the feature UI config.
            case 263: return new PrefValue(dynamic, base.getFeatureUI().isShowOldUi());
            case 264: return FALSE;
            case 265: return FALSE;
            case 266: return MINUS_ONE_LONG;
            case 267: return FALSE;
            case 268: return new PrefValue(dynamic, base.getFeatureUI().isShowGlobalEnabledToggle());
            case 269: return new PrefValue(dynamic, base.getFeatureUI().isShowFeatureEnabledToggles());
            case 270: return FALSE;
            case 271: return new PrefValue(dynamic, base.getWifiBonding().isCheckBondingAllowed());
            case 272: return NULL_STRING;
            case 273: return NULL_STRING;
            case 274: return NULL_STRING;
            case 275: return NULL_STRING;
            case 276: return NULL_STRING;
            case 277: return NULL_STRING;
            case 278: return NULL_STRING;
            case 279: return NULL_STRING;
            case 280: return NULL_STRING;
            case 281: return NULL_STRING;
            case 282: return NULL_STRING;
            case 283: return NULL_STRING;
            case 284: return NULL_STRING;
            case 285: return NULL_STRING;
            case 286: return MINUS_ONE_LONG;
            case 287: return MINUS_ONE_LONG;
            case 288: return MINUS_ONE_LONG;
            case 289: return NULL_STRING;
            case 290: return NULL_STRING;
            case 291: return ZERO_LONG;
            case 292: return ZERO_LONG;
            case 293: return FALSE;
            case 294: return TRUE;
            case 295: return FALSE;
            case 296: return EMPTY_STRING;
            case 297: return ZERO_LONG;
            case 298: return ZERO_LONG;
            case 299: return ZERO_LONG;
            case 300: return ZERO_LONG;
            case 301: return ZERO_LONG;
            case 302: return ZERO_LONG;
            case 303: return ZERO_LONG;
            case 304: return FALSE;
            case 305: return FALSE;
            case 306: return TRUE;
            case 307: return FALSE;
            // A fresh static zero int, equal in value to ZERO_INT but a separate instance.
            case 309: return new PrefValue(staticKind, 0);
            case 310: return EMPTY_STRING;
            case 311: return FALSE;
            case 312: return TRUE;
            // Builds a new set on each call, using an anonymous HashSet subclass whose instance
            // initializer adds the two IPv6 prefixes.
            case 313: return new PrefValue(dynamic, new HashSet<String>() {{
                add("2000::/3");
                add("64:ff9b::/96");
            }});
            case 314: return ZERO_LONG;
            case 315: return NULL_STRING;
            case 316: return NULL_STRING;
            case 317: return NULL_STRING;
            case 318: return FALSE;
            case 319: return new PrefValue(dynamic, base.isDisableNotifications());
            case 320: return FALSE;
            case 321: return FALSE;
            case 322: return FALSE;
            case 323: return EMPTY_SET;
            case 324: return EMPTY_SET;
            case 325: return FALSE;
        }
        // Reached for any ordinal without a case; callers must handle null, as
        // BasePreferences.getStringSet does by throwing.
        return null;
    }
}
