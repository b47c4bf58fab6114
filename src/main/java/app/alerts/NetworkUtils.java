/*
 * Answers the app's questions about device connectivity: which transports exist and are connected,
 * which network is active, whether a link is metered or background data is blocked, and the
 * carrier name, signal level, Wi-Fi SSID and security, DNS servers and network interfaces. Most
 * lookups first call initConnectivityManager, which stores one ConnectivityManager in a static
 * field that the methods then share, so that call must come before any use of the field. Lookups
 * branch on API level, using per-network capability APIs on newer releases and the type-based
 * NetworkInfo calls otherwise. Most failures surface as WrappedException, are logged, and become a
 * false, NONE, null or empty result.
 */
package app.alerts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import app.prefs.PlatformFlags;
import app.prefs.ResultCallback;
import app.prefs.Diagnostics;
import app.di.WifiUtils;
import app.client.di.manager.PermissionRequester;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.protect.ProtectingSocketFactory;
import net.jalvovia.util.InetUtils;
import net.rallaro.channel.SocketManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

/**
 * Network utility functions: carrier name/signal level, wifi state, connectivity type.
 */
public class NetworkUtils {
  public static final Logger LOG =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkUtils.class.getSimpleName());

  /**
   * Availability flag per ConnectionType, indexed by ordinal and filled once by isTypeAvailable.
   * Slots for types other than CELLULAR and WIFI stay null, and the array itself stays null until
   * that first fill succeeds.
   */
  public static Boolean[] availableNetworks;

  /**
   * Shared ConnectivityManager, set lazily by initConnectivityManager; methods here read it only
   * after calling that initializer.
   */
  public static ConnectivityManager connectivityManager;

  /**
   * WifiManager cached by initWifiManager from the application context.
   */
  public static WifiManager wifiManager;

  /**
   * Reports whether the platform has a network slot of this type at all, not whether it is
   * connected. The first call asks the legacy per-type getNetworkInfo about mobile and wifi and
   * caches the answer, so later calls reuse it for the life of the process.
   */
  public static boolean isTypeAvailable(Context context, ConnectionType type) {
    if (availableNetworks == null) {
      // Locks the class, the same monitor initConnectivityManager takes, so the fill and the
      // manager setup do not interleave with other synchronized callers.
      synchronized (NetworkUtils.class) {
        try {
          initConnectivityManager(context);
          Boolean[] available = new Boolean[ConnectionType.values().length];
          available[ConnectionType.CELLULAR.ordinal()] =
              connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
          available[ConnectionType.WIFI.ordinal()] =
              connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null;
          availableNetworks = available;
          LOG.warn("Available networks: {}", Arrays.toString(available));
        } catch (WrappedException e) {
          LOG.warn("Error getting conn mgr: " + e.getMessage());
        }
      }
    }
    // A null slot, such as the one for ROAMING or NONE, reads as false.
    return availableNetworks[type.ordinal()] != null ? availableNetworks[type.ordinal()] : false;
  }

  /**
   * type is a ConnectivityManager TYPE_WIFI or TYPE_MOBILE value. When no network of that type
   * exists, or none is connected, findConnectedNetworkInfo throws and this returns false.
   */
  public static boolean isTypeConnected(Context context, int type) {
    // Network connected and and not blocked/disabled.
    try {
      int sdkVersion = Build.VERSION.SDK_INT;
      NetworkCapabilities[] caps = {null};
      NetworkInfo info = findConnectedNetworkInfo(context, type, caps, true);
      // caps[0] stays null when the lookup took the pre-API-22 path; then, and on releases before
      // P, the connected flag alone decides. From P onward the network must also carry
      // NET_CAPABILITY_FOREGROUND, so a connected background network returns false.
      boolean valid = caps[0] == null || sdkVersion < Build.VERSION_CODES.P ||
          caps[0].hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
      LOG.info("{}: connected={} info={} caps={}", type, info.isConnected(), info, caps[0]);
      return info.isConnected() && valid;
    } catch (WrappedException e) {
      return false;
    }
  }

  /**
   * Checks one Network handle rather than a type; a handle the platform no longer knows gives null
   * info and so false.
   */
  public static boolean isNetworkConnected(Context context, Network network) {
    try {
      initConnectivityManager(context);
      NetworkInfo info = connectivityManager.getNetworkInfo(network);
      return info != null && info.isConnected();
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
      return false;
    }
  }

  /**
   * toNetworkType throws for NONE or any type besides CELLULAR, ROAMING and WIFI, which is
   * reported here as not connected; ROAMING checks the mobile network.
   */
  public static boolean isConnectedToType(Context context, ConnectionType type) {
    try {
      return isTypeConnected(context, toNetworkType(type));
    } catch (WrappedException e) {
      LOG.warn("isNetworkConnected: Unknown connection type " + type);
      return false;
    }
  }

  public static boolean isMetered(Context context, ConnectionType type) {
    // Callers must pass one of the three transport types; CELLULAR and ROAMING both resolve to the
    // mobile network.
    Diagnostics.assertTrue(type == ConnectionType.WIFI || type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING);
    try {
      NetworkCapabilities[] caps = {null};
      findConnectedNetworkInfo(context, type == ConnectionType.WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, caps, true);
      // caps[0] stays null on the older lookup path, which is reported as not metered. A missing
      // network throws and is reported as not metered.
      return caps[0] != null && !caps[0].hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    } catch (WrappedException e) {
      return false;
    }
  }

  /**
   * Uses only the legacy per-type lookup, so it needs a non-null wifi NetworkInfo in connected
   * state; any manager failure reads as false.
   */
  public static boolean isWifiConnected(Context context) {
    try {
      initConnectivityManager(context);
      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (networkInfo != null && networkInfo.isConnected())
        return true;
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
    }
    return false;
  }

  /**
   * Reports whether the Wi-Fi radio is switched on, not whether it is connected, using a manager
   * looked up from the given context on each call.
   */
  public static boolean isWifiEnabled2(Context context) {
    return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
  }

  /**
   * Dump interesting fields from NetworkInfo to help understand what network state we're in.
   */
  public static void logNetworkState(boolean debugOnly, String msg, Context context,
      Network network, NetworkInfo info, NetworkCapabilities caps) {
    if (info == null) {
      return;
    }
    // Debug level is used only when debugOnly is set and debug logging is enabled; in every other
    // case, including debugOnly false, the same line goes out at warn level.
    if (debugOnly && LOG.isDebugEnabled()) {
      LOG.debug("{} {}/{}: state={} dns: {} networkInfo: {} caps: {}", msg, info.getTypeName(),
          network, info.getDetailedState(), getDnsServers(context), info, caps);
    } else {
      LOG.warn("{} {}/{}: state={} dns: {} networkInfo: {} caps: {}", msg, info.getTypeName(),
          network, info.getDetailedState(), getDnsServers(context), info, caps);
    }
  }

  /**
   * Logs the current state of a connected network of the same type as info. findNetwork throws
   * when the type has no mapping or no connected internet network of that type exists; the outer
   * catch then logs the caller's info with no network or capabilities.
   */
  public static void logNetworkInfo(boolean debugOnly, String msg, Context context, NetworkInfo info) {
    try {
      Network network = findNetwork(context, toConnectionType(info.getType()), true);
      try {
        initConnectivityManager(context);
        if (network == null) {
          // Fall back to older network info api.
          info = getActiveNetworkInfo(context);
        } else {
          // A fresh NetworkInfo replaces the caller's snapshot, so the log shows the present
          // state.
          info = connectivityManager.getNetworkInfo(network);
        }
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        logNetworkState(debugOnly, msg, context, network, info, caps);
      } catch (WrappedException e) {
        e.printStackTrace();
      }
    } catch (WrappedException e) {
      logNetworkState(debugOnly, msg, context, null, info, null);
    }
  }

  /**
   * Log network status properties indicating the likelihood that there is a connection issue at the
   * platform level.
   */
  public static void logNetworkProperties(Context context, String msg) {
    // Returns at once unless the diagnostics config turns network property logging on.
    if (!MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties()) {
      return;
    }
    try {
      initConnectivityManager(context);
      NetworkInfo ni = getActiveNetworkInfo(context);
      if (ni != null) {
        int restrictStatus;
        boolean allowBackground;
        // getRestrictBackgroundStatus exists from API 24 (N), so older releases log the fixed
        // number 45 instead.
        restrictStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
            connectivityManager.getRestrictBackgroundStatus() : 45;
        allowBackground = connectivityManager.getBackgroundDataSetting();
        String restrictString = allowBackground ? "allowed" : "blocked";
        LOG.warn("Network: active={} restrictbg={}/{} details={}", ni.getTypeName(),
            restrictStatus, restrictString, ni);
      }
      LOG.warn(msg);
      // Runs even with no active network, logging every network's info and link properties after
      // the caller's message.
      for (Network network : connectivityManager.getAllNetworks()) {
        LOG.warn("Network: {}/{}: {}", network, connectivityManager.getNetworkInfo(network),
            connectivityManager.getLinkProperties(network));
      }
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
    }
  }

  /**
   * Removes every double quote, not only a surrounding pair, so a quoted Home becomes Home; null
   * passes through unchanged.
   */
  public static String stripQuotes(String arg) {
    // Strip quotes if present.
    return arg != null ? arg.replace("\"", "") : arg;
  }

  /**
   * ConnectivityManager throws IllegalArgumentException for a callback that is not registered;
   * that case is only traced, so a second call or a call before registering just returns.
   */
  public static void unregisterCallback(Context context, ConnectivityManager.NetworkCallback callback) {
    try {
      initConnectivityManager(context);
      if (callback != null) {
        connectivityManager.unregisterNetworkCallback(callback);
      }
    } catch (IllegalArgumentException e) {
      LOG.trace("was callback previously registered? ", e);
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
    }
  }

  /**
   * type here is a NetworkCapabilities TRANSPORT_* value passed to addTransportType, unlike the
   * ConnectivityManager TYPE_* values isTypeConnected takes. True only means the request was
   * filed; the outcome arrives through the callback.
   */
  public static boolean requestNetwork(Context context, int type,
      ConnectivityManager.NetworkCallback callback, boolean alreadyRegistered) {
    try {
      initConnectivityManager(context);
      if (alreadyRegistered) {
        // If this instance has already registered, unregister it before the re-request.
        connectivityManager.unregisterNetworkCallback(callback);
      }
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      builder.addTransportType(type);
      NetworkRequest request = builder.build();
      // An IllegalArgumentException from either call, such as filing a callback that is still
      // registered or unregistering one that never was, is logged and gives false.
      connectivityManager.requestNetwork(request, callback);
      return true;
    } catch (IllegalArgumentException e) {
      LOG.error("Error requesting network: {}", e.getMessage());
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
    }
    return false;
  }

  /**
   * When background data is restricted, asynchronously test connectivity; otherwise report
   * not blocked.
   */
  public static void checkCellBlocked(Context context, ResultCallback<Boolean> results,
      SocketManager socketManager) {
    // Without a handler there is nowhere to report, so nothing is checked.
    if (results == null) {
      LOG.error("isCellBlocked: called without test result handler");
      return;
    }
    try {
      initConnectivityManager(context);
      // Counts as blocked when Data Saver restricts this app on N and later, or when the legacy
      // background-data setting is off.
      boolean blocked =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
              connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) ||
          !connectivityManager.getBackgroundDataSetting();
      if (blocked) {
        WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
        // Runs the connectivity test with address, port and timeout from the WifiBonding config,
        // over sockets from a factory built on the SocketManager; InetUtils.checkConnectivity
        // reports the outcome through results.
        InetUtils.checkConnectivity(config.getConnectionTestAddress(), config.getConnectionTestPort(),
            config.getConnectionTestTimeoutMS(),
            new ProtectingSocketFactory(socketManager) {
              @Override
              public InetSocketAddress toSocketAddress(Socket socket, String host, int port) throws UnknownHostException {
                isUsable(socket);
                // Constructing InetSocketAddress from a host name resolves that name at
                // construction time.
                return new InetSocketAddress(host, port);
              }

              @Override
              public void prepareSocket(SSLSocket socket, String unused) {}
            }, results);
      } else {
        // Not restricted: answers false synchronously on the caller's thread, without any network
        // test.
        results.callback(false);
      }
    } catch (WrappedException e) {
      // When the ConnectivityManager can't be obtained only a warning is logged, and results
      // receives no call.
      LOG.warn("Error getting conn mgr: " + e.getMessage());
    }
  }

  /**
   * Enable wifi, optionally turning it off first.
   * @return true if we're successful enabling wifi.
   */
  public static boolean enableWifi(Context context, boolean forceOff) {
    // Stays false when no WifiManager is available.
    boolean success = false;
    WifiManager wifiManager =
        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager != null) {
      // forceOff matters only if wifi is already on. A failed disable is logged and the enable
      // still goes ahead, so the result reflects only setWifiEnabled(true).
      if (wifiManager.isWifiEnabled() && forceOff) {
        if (!wifiManager.setWifiEnabled(false)) {
          LOG.error("Unable to disable wifi, ignoring");
        }
      }
      success = wifiManager.setWifiEnabled(true);
    }
    return success;
  }

  public static String joinWithSpace(CharSequence arg1, CharSequence arg2) {
    // String.format writes a null argument as the text null, so the result is never null; Carrier
    // and Plan give Carrier Plan.
    return String.format("%s %s", arg1, arg2);
  }

  /**
   * Given a mobile country code and mobile network code, return the appropriate
   * formatted string, eg 310 and 15 would return "31015".
   * @param mcc Mobile country code.
   * @param mnc Mobile Network code.
   * @return The formatted mcc/mnc pair, sans separator.
   */
  @SuppressLint("DefaultLocale")
  public static String formatMccMnc(int mcc, int mnc) {
    // Country code is zero-padded to 3 digits, network code to 2.
    return String.format("%03d%02d", mcc, mnc);
  }

  /**
   * Reports the active network's mapped type, replaced by ROAMING whenever that network is
   * roaming. An active network that is not connected still reports its type, with a warning. Any
   * exception, including the WrappedException toConnectionType throws for types other than mobile,
   * wifi and ethernet, ends in NONE.
   */
  public static ConnectionType getActiveConnectionType(Context context) {
    try {
      initConnectivityManager(context);
      NetworkInfo ni = getActiveNetworkInfo(context);
      if (ni != null) {
        ConnectionType type = toConnectionType(ni.getType());
        if (!ni.isConnected()) {
          LOG.warn("Active network {} not connected", type);
        }
        if (ni.isRoaming()) {
          type = ConnectionType.ROAMING;
        }
        return type;
      }
    } catch (Exception e) {
      //NOTE: android.permission.ACCESS_NETWORK_STATE
      LOG.debug("Unable to get active network", e);
    }
    LOG.warn("No active network");
    return ConnectionType.NONE;
  }

  /**
   * For API >= 22 finds a network with internet capability, preferring wifi over cellular.
   * @param networks if not empty, its first element receives the network found
   * @return connection type found
   */
  public static ConnectionType findActiveNetwork(Context context, Network[] networks) {
    // Clearing the slot first means the caller sees null whenever no network is chosen.
    if (networks.length > 0) {
      networks[0] = null;
    }
    ConnectionType foundType = ConnectionType.NONE;
    // Below API 22 nothing is scanned and NONE is returned.
    if (Build.VERSION.SDK_INT >= 22) {
      try {
        initConnectivityManager(context);
        for (Network net : connectivityManager.getAllNetworks()) {
          NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
          // Prioritize wifi over cell, and ignore VPN networks.
          if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
              !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // A wifi match ends the scan at once. A cellular match is recorded but the scan goes
            // on, so a later wifi network replaces it, and among several cellular networks the
            // last one seen wins.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
              foundType = ConnectionType.WIFI;
              if (networks.length > 0) {
                networks[0] = net;
              }
              break;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
              foundType = ConnectionType.CELLULAR;
              if (networks.length>0) {
                networks[0] = net;
              }
            }
          }
        }
      } catch (WrappedException | RuntimeException e) {
        //NOTE: android.permission.ACCESS_NETWORK_STATE
        LOG.debug("Unable to get active network", e);
      }
    }
    if (foundType == ConnectionType.NONE) {
      LOG.warn("No active network");
    } else {
      LOG.debug("Active network: {}", foundType);
    }
    return foundType;
  }

  /**
   * Prefers the platform's active NetworkInfo; when that is null it falls back to the network
   * findActiveNetwork picks, wifi before cellular. Returns null when neither yields info or a
   * lookup throws.
   */
  public static NetworkInfo getActiveNetworkInfo(Context context) {
    NetworkInfo networkInfo = null;
    try {
      initConnectivityManager(context);
      networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null) {
        LOG.debug("Unable to get NetworkInfo, trying all networks");
        Network[] networks = {null};
        findActiveNetwork(context, networks);
        if (networks[0] != null) {
          networkInfo = connectivityManager.getNetworkInfo(networks[0]);
        }
      }
    } catch (WrappedException | RuntimeException e) {
      //NOTE: android.permission.ACCESS_NETWORK_STATE
      LOG.warn("Unable to get NetworkInfo", e);
    }
    LOG.debug("NetworkInfo: {}", networkInfo);
    return networkInfo;
  }

  /**
   * A null manager gives null.
   */
  @SuppressLint("MissingPermission")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  public static SubscriptionInfo getDefaultDataSubscriptionInfo(SubscriptionManager subscriptionManager) {
      if (null == subscriptionManager)
        return null;
      SubscriptionInfo infos = null;
      // From API 24 the public default data subscription id is used; an invalid id falls through
      // to the reflective path below.
      if (Build.VERSION.SDK_INT >= 24) {
        final int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subscriptionId!= SubscriptionManager.INVALID_SUBSCRIPTION_ID)
          return subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
      }
      try {
          // Looks up a public getDefaultDataSubId method on the manager's runtime class and passes
          // its result to getActiveSubscriptionInfo; each reflective failure is logged and leaves
          // the result null.
          Class<?> AndroidTelephonyManager = Class.forName(subscriptionManager.getClass().getName());
          Method getActiveSubscriptionInfo;
          try {
              getActiveSubscriptionInfo =
                      AndroidTelephonyManager.getMethod("getDefaultDataSubId");
              Integer activeSubId;
              try {
                  activeSubId = (Integer) getActiveSubscriptionInfo
                          .invoke(subscriptionManager);

                  infos = subscriptionManager.getActiveSubscriptionInfo(activeSubId);

              } catch (IllegalAccessException e) {
                  LOG.error("AndroidTelephonyManager.getActiveSubscriptionInfo() IllegalAccessException", e);
              } catch (InvocationTargetException e) {
                  LOG.error("AndroidTelephonyManager.getActiveSubscriptionInfo() InvocationTargetException", e);
              }

          } catch (NoSuchMethodException e) {
              LOG.error("AndroidTelephonyManager.getActiveSubscriptionInfo() NoSuchMethodException: " + e.getMessage());
          }

      } catch (ClassNotFoundException e) {
          LOG.error("AndroidTelephonyManager.getActiveSubscriptionInfo() ClassNotFoundException: " + e.getMessage());
      }

      return infos;
  }

  /**
   * Maps the current wifi IP to the NetworkInterface carrying it. Throws WrappedException when
   * there is no WifiManager or connection info; getByInetAddress returns null when no interface
   * holds the address.
   */
  public static NetworkInterface getWifiNetworkInterface(Context context)
      throws SocketException, UnknownHostException, WrappedException {
    byte[] ipAddress;
    WifiManager wifiManager =
        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo ws = wifiManager != null ? wifiManager.getConnectionInfo() : null;
    if (ws == null) {
      throw new WrappedException("WiFi not connected");
    }
    final int ip = ws.getIpAddress();
    // The int is read lowest byte first, so 0x0101A8C0 yields the bytes C0 A8 01 01, that is
    // 192.168.1.1.
    ipAddress = new byte[]{
        (byte) (ip & 0xFF),
        (byte) (ip >> 8 & 0xFF),
        (byte) (ip >> 16 & 0xFF),
        (byte) (ip >> 24 & 0xFF)
    };
    return NetworkInterface.getByInetAddress(InetAddress.getByAddress(ipAddress));
  }

  /**
   * @return a NetworkInfo constants based on our connection type
   * @throws WrappedException when {@code type} is neither CELLULAR, ROAMING nor WIFI
   */
  public static int toNetworkType(ConnectionType type) throws WrappedException {
    // Maps the app's connection type to a legacy ConnectivityManager TYPE_* value; ROAMING shares
    // TYPE_MOBILE with CELLULAR.
    switch (type) {
      case CELLULAR:
      case ROAMING:
        return ConnectivityManager.TYPE_MOBILE;
      case WIFI:
        return ConnectivityManager.TYPE_WIFI;
      default:
        throw new WrappedException("Invalid type: " + type);
    }
  }

  /**
   * @param telephonyManager - optional system manager, or null if we should get it
   * @param permissions - tracks permission requests, or null
   * @param carrierAndNetworkName - true if we want the network too
   */
  public static String getCarrierName2(Context context, TelephonyManager telephonyManager,
      PermissionRequester permissions, boolean carrierAndNetworkName) {
    // Below API 22 it reads the TelephonyManager SIM operator name, joined with the numeric
    // network operator code when both names are wanted. From API 22 it uses the default data
    // subscription, else the active subscription list. Whatever still leaves the name null goes to
    // the TelephonyManager fallback below.
    String carrierName = null;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (telephonyManager == null) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      }
      if (telephonyManager != null) {
        carrierName = carrierAndNetworkName ?
            joinWithSpace(telephonyManager.getSimOperatorName(), telephonyManager.getNetworkOperator()) :
            telephonyManager.getSimOperatorName();
      }
      LOG.debug("getCarrierName() Version<LOLLIPOP_MR1, carrierName={}", carrierName);
    } else {
      SubscriptionManager mgr = SubscriptionManager.from(context);
      try {
        SubscriptionInfo infos = getDefaultDataSubscriptionInfo(mgr);
        List<SubscriptionInfo> subscriptionInfoList = mgr.getActiveSubscriptionInfoList();
        if (infos != null) {
          carrierName = carrierAndNetworkName ?
              joinWithSpace(infos.getCarrierName(), infos.getDisplayName()) :
              infos.getDisplayName().toString();
          LOG.debug("getCarrierName() Found active subscription info, carrierName={}", carrierName);
        } else if (subscriptionInfoList != null && subscriptionInfoList.size() >= 1) {
          // With one SIM, or when only the display name is wanted, the first entry is used. With
          // several SIMs and both names wanted, each entry's pair is appended with no separator
          // between entries, so the pairs A a and B b give A aB b.
          if (subscriptionInfoList.size() == 1 || !carrierAndNetworkName) {
            SubscriptionInfo info = subscriptionInfoList.get(0);
            carrierName = carrierAndNetworkName ?
                joinWithSpace(info.getCarrierName(), info.getDisplayName()) :
                info.getDisplayName().toString();
            LOG.warn("getCarrierName() Only 1 SIM, returning carrierName={}", carrierName);
          } else {
            LOG.debug("getCarrierName() Multiple SIMs detected! Cannot determine active carrier name!");
            StringBuilder sb = new StringBuilder();
            for (SubscriptionInfo subInfo: subscriptionInfoList) {
              sb.append(joinWithSpace(subInfo.getCarrierName(), subInfo.getDisplayName()));
            }
            carrierName = sb.toString();
          }
        } else {
          LOG.warn("getCarrierName() No valid subscription info");
        }
      } catch (SecurityException e) {
        // A SecurityException means READ_PHONE_STATE is missing; the optional requester is asked
        // for it, and since the name is still null the fallback below supplies one.
        if (permissions != null) {
          permissions.requestPermission(Manifest.permission.READ_PHONE_STATE);
        }
        LOG.warn("getCarrierName() Unable to get subscription info: {}", e.getMessage());
      }
    }
    if (carrierName == null) {
      // Null carrier means we couldn't use above apis, use older format as fallback.
      LOG.warn("getCarrierName() Fallback to using telephony manager SIM/Network operator names");
      if (telephonyManager == null) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      }
      if (telephonyManager != null) {
        // The SIM operator name is used unless null, then the network operator code; an empty
        // result is replaced by the localized cellular string from LocalizedTextConfig.
        carrierName = telephonyManager.getSimOperatorName() == null ?
                telephonyManager.getNetworkOperator() : telephonyManager.getSimOperatorName();
        if (carrierName.isEmpty()) {
          carrierName = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cellular.name());
        }
      }
    }
    return carrierName;
  }

  /**
   * From API 23 (M) the platform level is returned directly; older releases grade CDMA/EVDO or GSM
   * readings. An unknown GSM reading or any exception during grading ends in WrappedException.
   */
  public static int getSignalLevel(SignalStrength strength) throws WrappedException {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return strength.getLevel();
      }
      int signalLevel = -1;
      if (!strength.isGsm()) {
        // OVERVIEW: CDMA and EVDO are different standards for communicating between a cell phone and
        // a base station in a cellular network, CDMA essentially used for voice, EVDO for data.
        // For CDMA and EVDO, Level ranges 0..4, with 4 being the best signal.
        int evdoSnr = strength.getEvdoSnr();
        int cdmaDbm = strength.getCdmaDbm();
        int cdmaEcio = strength.getCdmaEcio();
        // An EVDO SNR of -1 selects the CDMA-only branch; any other value is graded on SNR alone.
        if (evdoSnr == -1) {
          // Only consider cdma levels
          int levelDbm;
          int levelEcio;
          if (cdmaDbm >= -75) levelDbm = 4;
          else if (cdmaDbm >= -85) levelDbm = 3;
          else if (cdmaDbm >= -95) levelDbm = 2;
          else if (cdmaDbm >= -100) levelDbm = 1;
          else levelDbm = 0;
          // Ec/Io are in dB*10
          if (cdmaEcio >= -90) levelEcio = 4;
          else if (cdmaEcio >= -110) levelEcio = 3;
          else if (cdmaEcio >= -130) levelEcio = 2;
          else if (cdmaEcio >= -150) levelEcio = 1;
          else levelEcio = 0;
          // The weaker reading wins: -90 dBm grades 2 and an Ec/Io of -100 grades 3, so the level
          // is 2.
          signalLevel = (levelDbm < levelEcio) ? levelDbm : levelEcio;
        } else {
          // Level from the EVDO signal-to-noise ratio.
          int level;
          // SNR 4 gives level 2, for example; zero and negative values other than -1 give 0.
          if (evdoSnr >= 7) level = 4;
          else if (evdoSnr == 5 || evdoSnr == 6) level = 3;
          else if (evdoSnr == 3 || evdoSnr == 4) level = 2;
          else if (evdoSnr == 1 || evdoSnr == 2) level = 1;
          else level = 0;
          signalLevel = level;
        }
        return signalLevel;
      } else {
        if (strength.getGsmSignalStrength() != 99) {
          // 0-31, 99 is unknown; (strength * 100 / 31) is a percent value, -1 to make
          // it 0 based, and divide by 25 to drop it into one of 4 buckets ranging 0..3
          return ((int) ((float) strength.getGsmSignalStrength() / 31.0 * 100.0) - 1) / 25;
        } else {
          LOG.warn("Unknown/unsupported signal strength: {}", strength.toString());
        }
      }
    } catch (Exception e) {
      LOG.error("Error getting signal strength: " + e.getMessage());
    }
    // Reached only after a GSM reading of 99 or a caught exception; every valid reading returns
    // earlier.
    throw new WrappedException("Unknown/unsupported signal strength");
  }

  @SuppressLint("MissingPermission")
  public static String getConnectionDetail(Context context, ConnectionType connType) {
    if (connType == ConnectionType.WIFI) {
      boolean secured;
      if (context != null) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifi.getConnectionInfo();
        if (connectionInfo != null) {
          List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
          WifiConfiguration matching = null;
          WifiConfiguration fallback = null;
          WifiConfiguration current = null;
          if (configs != null) {
            for (WifiConfiguration conf : configs) {
              if (WifiUtils.log.isDebugEnabled()) {
                WifiUtils.log.debug("isConnectedWifiSecured: info.BSSID=" + connectionInfo.getBSSID()
                    + " info.getSSID=" + connectionInfo.getSSID()
                    + " info.getNetworkId=" + connectionInfo.getNetworkId()
                    + "\nconf.BSSID=" + conf.BSSID + " conf.SSID=" + conf.SSID
                    + " conf.status=" + conf.status + " conf.networkId=" + conf.networkId);
              }
              // An exact networkId match wins and stops the scan. Otherwise the last config
              // matching the BSSID or the SSID, then the last with CURRENT status, are kept as
              // lower-priority choices, in that order.
              if (conf.networkId == connectionInfo.getNetworkId()) {
                matching = conf;
                break;
              }
              if (conf.status == WifiConfiguration.Status.CURRENT) {
                current = conf;
              }
              if (connectionInfo.getBSSID() != null && connectionInfo.getBSSID().equals(conf.BSSID)
                  || connectionInfo.getSSID() != null && connectionInfo.getSSID().equals(conf.SSID)) {
                fallback = conf;
              }
            }
          }
          // Log the whole config only when debug logging is on, otherwise just the SSID.
          if (matching != null) {
            secured = WifiUtils.isSecureConfiguration(matching);
            WifiUtils.log.debug("Using matching config for {}: {}", secured ? "secured" : "unsecured",
                WifiUtils.log.isDebugEnabled() ? matching : matching.SSID);
          } else if (fallback != null) {
            secured = WifiUtils.isSecureConfiguration(fallback);
            WifiUtils.log.debug("Using fallback config for {}: {}", secured ? "secured" : "unsecured",
                WifiUtils.log.isDebugEnabled() ? fallback : fallback.SSID);
          } else if (current != null) {
            secured = WifiUtils.isSecureConfiguration(current);
            WifiUtils.log.debug("Using CURRENT config for {}: {}", secured ? "secured" : "unsecured",
                WifiUtils.log.isDebugEnabled() ? current : current.SSID);
          } else {
            // Without any matching config the network is reported as secured, as it also is when
            // connection info or the context is missing.
            secured = true;
          }
        } else {
          secured = true;
        }
      } else {
        secured = true;
      }
      return secured ? "SECURED" : "NON-SECURED";
    }
    // Defaults kept if a lookup fails partway: type 0 and state -1.
    int type = 0;
    int state = -1;
    int sdkVersion = Build.VERSION.SDK_INT;
    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      state = manager.getDataState();
      // Before Q, getNetworkType is used. From Q, getDataNetworkType needs READ_PHONE_STATE, so
      // without that permission the active NetworkInfo subtype is used instead, or 0 when there is
      // none.
      if (sdkVersion < Build.VERSION_CODES.Q) {
        type = manager.getNetworkType();
      } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
          PackageManager.PERMISSION_GRANTED) {
        type = manager.getDataNetworkType();
      } else {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
          NetworkInfo info = getActiveNetworkInfo(context);
          type = info != null ? info.getSubtype() : 0;
        } catch (Exception ex) {
          LOG.debug("Error getting cellular network info", ex);
        }
      }
    } catch (SecurityException ex) {
      // A SecurityException keeps whatever state and type were read before it and raises a
      // diagnostic assertion.
      Diagnostics.assertWithMessage(false, "Shouldn't happen if above code is correct");
    }
    return f.e.a.d.d.o.r.b.l0(state, type);
  }


  /**
   * @return the Service Set ID (SSID) of the 802.11 Access Point to which we're connected,
   * with quotes stripped, or null if there is an error getting the SSID.
   */
  @SuppressLint("MissingPermission")
  public static String getWifiSsid(Context context) {
    // Yields the current SSID with quotes removed, or null when there is no WifiManager or
    // connection info.
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info =  wifi != null ? wifi.getConnectionInfo() : null;
    String ssid = info != null ? stripQuotes(info.getSSID()) : null;

    // If the SSID is hidden, try other sources.
    if ("<unknown ssid>".equalsIgnoreCase(ssid) && !PlatformFlags.strict) {
      // Reset from the placeholder; the extra info of a connected wifi NetworkInfo is tried first,
      // then the configured network whose networkId matches the connection.
      ssid = "";
      try {
        initConnectivityManager(context);
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected() &&
            networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getExtraInfo() != null) {
          ssid = stripQuotes(networkInfo.getExtraInfo());
        }
        if ((ssid == null || ssid.isEmpty()) && info != null) {
          WifiManager wifiManager = (WifiManager) context.getApplicationContext()
              .getSystemService(Context.WIFI_SERVICE);
          // Try to match networkIds to find ssid.
          List<WifiConfiguration> configs = wifiManager != null ? wifiManager.getConfiguredNetworks() : null;
          if (configs != null) {
            for (WifiConfiguration cfg : configs) {
              if (cfg.networkId == info.getNetworkId()) {
                ssid = stripQuotes(cfg.SSID);
                break;
              }
            }
          }
        }
      } catch (WrappedException e) {
          LOG.warn("Error getting conn mgr: " + e.getMessage());
          // getActiveNetworkInfo handles its own failures and returns null rather than throwing,
          // so when it finds nothing this path falls through to the config lookup.
          NetworkInfo networkInfo = getActiveNetworkInfo(context);
          if (networkInfo != null && networkInfo.isConnected() &&
              networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getExtraInfo() != null) {
            ssid = stripQuotes(networkInfo.getExtraInfo());
          }
          if ((ssid == null || ssid.isEmpty()) && info != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            // Try to match networkIds to find ssid.
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
              for (WifiConfiguration cfg : configs) {
                if (cfg.networkId == info.getNetworkId()) {
                  ssid = stripQuotes(cfg.SSID);
                  break;
                }
              }
            }
          }
      }
    }
    return ssid;
  }

  /**
   * Link DNS servers of the active connection type come first. A reflective failure leaves
   * whatever was collected, possibly an empty list, and the result is never null.
   */
  public static List<String> getDnsServers(Context context) {
    List<String> dnses = getDnsAddressStrings(context, NetworkUtils.getActiveConnectionType(context));
    if (dnses == null || dnses.isEmpty()) {
      dnses = new ArrayList<>();
      // Fall back to reading DNS servers from system properties.
      try {
        Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
        Method method = SystemProperties.getMethod("get", new Class[]{String.class});
        String[] props = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
        for (String dns : props) {
          String value = (String)method.invoke(null, dns);
          // Empty values and repeats are skipped, and order follows net.dns1 to net.dns4.
          if (value != null && !"".equals(value) && !dnses.contains(value)) {
            dnses.add(value);
          }
        }
      } catch (Exception e) {
        LOG.error("getDns() error " + e);
      }
    }
    return dnses;
  }

  public static List<InetAddress> getDnsAddresses(Context context, ConnectionType type) {
    // When type is the active connection type, the system-property fallback of getDnsServers also
    // applies; otherwise only that type's link DNS servers are used. A string that
    // InetAddress.getByName rejects raises a diagnostic assertion and is not added.
    boolean haveMatch = NetworkUtils.getActiveConnectionType(context) == type;
    List<String> addrs = haveMatch ?
        NetworkUtils.getDnsServers(context) : NetworkUtils.getDnsAddressStrings(context, type);
    List<InetAddress> ret = new ArrayList<InetAddress>();
    for (String addr : addrs) {
      try {
        InetAddress ia = InetAddress.getByName(addr);
        ret.add(ia);
      } catch (UnknownHostException e) {
        Diagnostics.assertWithMessage(false, "Invalid DNS server " + addr);
      }
    }
    return ret;
  }

  @SuppressLint("MissingPermission")
  public static List<InetAddress> getLinkDnsServers(Context context, ConnectionType type)
      throws WrappedException {
    // Needs API 23 and a ConnectivityManager from the context, or it throws WrappedException.
    // findNetwork also throws when no connected internet network of the type exists, and that
    // exception propagates.
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      throw new WrappedException("Unable to get DNS addresses");
    }
    Network network = findNetwork(context, type, true);
    LinkProperties lp = cm.getLinkProperties(network);
    if (lp == null) {
      throw new WrappedException("No network props " + network);
    }
    return lp.getDnsServers();
  }

  @SuppressLint("MissingPermission")
  public static List<String> getDnsAddressStrings(Context context, ConnectionType type) {
    List<String> dnsAddresses = null;
    try {
      // Created before the lookup, so a failure yields an empty list rather than null.
      dnsAddresses = new ArrayList<String>();
      for (InetAddress dns : getLinkDnsServers(context, type)) {
        dnsAddresses.add(dns.getHostAddress());
      }
    } catch (WrappedException e) {
      LOG.warn("Can't get network {}", e.getMessage());
    }
    return dnsAddresses;
  }

  /**
   * Legacy TYPE_ETHERNET is reported as WIFI; any type besides mobile, wifi and ethernet throws.
   */
  public static ConnectionType toConnectionType(int type) throws WrappedException {
    switch (type) {
      case ConnectivityManager.TYPE_MOBILE:
        return ConnectionType.CELLULAR;
      case ConnectivityManager.TYPE_WIFI:
      case ConnectivityManager.TYPE_ETHERNET:
        return ConnectionType.WIFI;
      default:
        throw new WrappedException("Invalid type: " + type);
    }
  }

  /**
   * @param connectedOnly - return the first connected network of the given type if true,
   *        otherwise return the first network of the given type, regardless of state.
   * @throws WrappedException when the {@link Network} could not be found for any reason
   */
  public static Network findNetwork(Context context, ConnectionType type, boolean connectedOnly)
      throws WrappedException {
    // Returns the first network, in getAllNetworks order, whose legacy type matches and which has
    // internet capability, optionally requiring connected state.
    initConnectivityManager(context);
    for (Network net : connectivityManager.getAllNetworks()) {
      NetworkInfo info = connectivityManager.getNetworkInfo(net);
      if (info != null) {
        try {
          // toNetworkType throws for types it can't map; that is swallowed per network, so such a
          // type skips every network and ends in the final throw.
          if (info.getType() == toNetworkType(type)) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(net);
            if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
              if (!connectedOnly || info.isConnected()) {
                return net;
              }
            }
          }
        } catch (WrappedException e) {
          //ignore
        }
      }
    }
    throw new WrappedException("Unable to get Network, type=" + type + " SDK version=" + Build.VERSION.SDK_INT);
  }

  /**
   * @param connectedOnly - true if the network must be in a connected state
   *        for the call to succeed.
   */
  public static NetworkInfo getNetworkInfo(Context context, int netType,
      boolean connectedOnly) throws WrappedException {
    initConnectivityManager(context);
    // From API 23 the capability scan runs without a capabilities slot; older releases return the
    // legacy per-type info as is, without applying connectedOnly, and it may be null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return findConnectedNetworkInfo(context, netType, null, connectedOnly);
    }
    return connectivityManager.getNetworkInfo(netType);
  }

  public static NetworkInfo findConnectedNetworkInfo(Context context, int netType,
      NetworkCapabilities[] caps, boolean connectedOnly) throws WrappedException {
    initConnectivityManager(context);
    // From API 22, scans non-VPN internet networks and returns the first whose transport or legacy
    // type matches netType, putting its capabilities in caps[0] if caps is given. Older releases
    // use the legacy lookup and leave caps untouched, which is why callers read a null caps[0] as
    // the old path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      for (Network net : connectivityManager.getAllNetworks()) {
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(net);
        if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
          NetworkInfo info = connectivityManager.getNetworkInfo(net);
          if (info != null && !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            int transport;
            switch (netType) {
              case ConnectivityManager.TYPE_WIFI:
                transport = NetworkCapabilities.TRANSPORT_WIFI;
                break;
              case ConnectivityManager.TYPE_MOBILE:
                transport = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
              default:
                // netType must be TYPE_WIFI or TYPE_MOBILE; anything else throws
                // IllegalStateException as soon as an eligible network is examined, and with none
                // eligible the call ends in the WrappedException below.
                throw new IllegalStateException("Invalid type " + netType);
            }
            if (nc.hasTransport(transport) || info.getType() == netType) {
              if (!connectedOnly || info.isConnected()) {
                if (caps != null) caps[0] = nc;
                return info;
              }
            }
          }
        }
      }
    } else {
      NetworkInfo info = connectivityManager.getNetworkInfo(netType);
      if (info != null && (!connectedOnly || info.isConnected())) {
        return info;
      }
    }
    // Thrown when no network qualifies, including when all are disconnected and connectedOnly is
    // true.
    throw new WrappedException("Unable to find network: " + netType);
  }

  @TargetApi(21)
  public static List<NetworkInterface> getNetworkInterfaces(Context context, int type)
      throws SocketException {
    // type is compared with NetworkInfo.getType, so it is a ConnectivityManager TYPE_* value.
    // Below API 22 it is not consulted: the wifi interface is returned if found, else every
    // interface on the device.
    if (Build.VERSION.SDK_INT < 22) {
      List<NetworkInterface> ifaces = new LinkedList<>();
      // This may give us cell ip addresses.
      NetworkInterface ni = null;
      try {
        ni = getWifiNetworkInterface(context);
        LOG.debug("WiFi NetworkInterface: {}", ni);
      } catch (Exception e) {
        LOG.debug("Error getting wifi interface", e);
      }
      if (ni != null) {
        ifaces.add(ni);
      } else {
        // Warning: this could get one of n network interfaces.
        try {
          Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
          LOG.debug("Cellular NetworkInterfaces: {}", nis);
          if (nis != null) {
            ifaces = Collections.list(nis);
          }
        } catch (Exception e) {
          LOG.warn("Error getting network interfaces", e);
        }
      }
      return ifaces;
    }
    try {
      initConnectivityManager(context);
    } catch (WrappedException e) {
      LOG.warn("Error getting conn mgr: " + e.getMessage());
      // Without a ConnectivityManager an empty list is returned.
      return Collections.emptyList();
    }
    List<NetworkInterface> interfaces = new LinkedList<NetworkInterface>();
    // Each link address of each connected internet network of the type is mapped to its interface,
    // so an interface holding both an IPv4 and an IPv6 address is added once per address.
    for (Network net : connectivityManager.getAllNetworks()) {
      NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
      if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        NetworkInfo info = connectivityManager.getNetworkInfo(net);
        if (info != null && info.getType() == type && info.isConnected()) {
          LinkProperties props = connectivityManager.getLinkProperties(net);
          if (props != null) {
            for (LinkAddress address : props.getLinkAddresses()) {
              LOG.debug("Network interface: {} {}", info.getTypeName(), address.getAddress());
              NetworkInterface ni = NetworkInterface.getByInetAddress(address.getAddress());
              if (ni != null) {
                interfaces.add(ni);
              }
            }
          }
        }
      }
    }
    return interfaces;
  }

  /**
   * A null or unknown SSID becomes Wi-Fi, and Wi-Fi is appended unless the name already ends with
   * wifi or wi-fi in any case: Home becomes Home Wi-Fi, while CafeWiFi stays as it is.
   */
  public static String getWifiDisplayName(Context context) {
    String name = NetworkUtils.getWifiSsid(context);
    if (name == null || name.equalsIgnoreCase("<unknown ssid>")) {
      name = "Wi-Fi";
    } else {
      String ssidLower = name.toLowerCase(Locale.getDefault());
      if (!ssidLower.endsWith("wifi") && !ssidLower.endsWith("wi-fi")) {
        name = name + " Wi-Fi";
      }
    }
    return name;
  }

  /**
   * Synchronized on the class; the first successful call fixes the manager for every later caller,
   * whatever context they pass. While the service is unavailable it throws WrappedException and
   * leaves the field null, so a later call tries again.
   */
  public static synchronized void initConnectivityManager(Context context) throws WrappedException {
    if (connectivityManager == null) {
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        throw new WrappedException("Unable to get CONNECTIVITY_SERVICE");
      }
    }
  }

  /**
   * Same lazy pattern for WifiManager, taken from the application context.
   */
  public static synchronized void initWifiManager(Context context) throws WrappedException {
    if (wifiManager == null) {
      wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null) {
        throw new WrappedException("Unable to get WIFI_SERVICE");
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public static boolean isAirplaneModeOn(Context context) {
      // Any nonzero setting counts as on; a missing setting reads as 0, meaning off.
      return Settings.Global.getInt(context.getContentResolver(),
              Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }
}
