/*
 * Tracks the device's active network and sends a refresh command intent when it changes. onReceive
 * is the single entry point for three kinds of broadcast: the system connectivity broadcast, a
 * heartbeat alarm and network-callback deliveries requested by registerForNetworks. Each delivery
 * compares the active network type and wifi name with the static lastNetworkType and
 * lastNetworkName. It then re-registers the network callback, or drops it when the spin guard
 * trips, sends the refresh on change and may launch a captive portal check. State lives in static
 * fields shared by every instance, and ensureInitialized fills them before registerForNetworks or
 * onReceive read them.
 */
package com.velledex.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManager;

import f.e.a.d.d.o.r.b;
import app.alerts.NetworkUtils;
import app.prefs.Flag;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SpinDetector;
import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyStateListener;
import f.g.q.client.ClientInfo;
import app.cache.usage.ResponseHandler;
import app.cache.usage.AgentSettingsStore;
import app.dns2.DohServiceHolder;

import java.util.HashSet;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Receives CONNECTIVITY_CHANGE, heartbeat and network callback broadcasts.
 *
 * Task
 * - sending REFRESH_NETWORKINFO to the service on network changes
 * - checking for captive portals on wifi while mobile is active
 */

public class ConnectivityPoller extends BroadcastReceiver
{
    /**
     * Action names are prefixed with the full class name, e.g.
     * com.velledex.util.ConnectivityPoller.HEARTBEAT, and onReceive logs only the part after the
     * last dot.
     */
    public static final String HEARTBEAT_ACTION = ConnectivityPoller.class.getName() + ".HEARTBEAT";

    public static final String NETWORK_CHANGE_ACTION = ConnectivityPoller.class.getName() + ".NETWORK_CHANGE";

    public static final String PATHMGR_ACTION = ConnectivityPoller.class.getName() + ".PATHMGR";

    /**
     * Carries a free-form source label, set by createIntent and read back in onReceive for the
     * summary log line.
     */
    public static final String EXTRA_SOURCE = ConnectivityPoller.class.getName() + ".EXTRA_SOURCE";

    public static ConnectivityPoller instance;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectivityPoller.class.getSimpleName());

    /**
     * Last seen active network: type -1 means no network, and the name is kept only for wifi and
     * is null otherwise or when unknown.
     */
    public static String lastNetworkName;
    public static volatile int lastNetworkType = -1;
    /**
     * Set when a VPN change arrives while DohServiceHolder reports its VPN interface established,
     * and cleared on any other VPN change; a later VPN disconnect is treated as another VPN going
     * away only while this is false.
     */
    public static boolean moboVpnConnected = false;

    /**
     * Static copy of the first injected settings, so the static scheduleAlarm can read the alarm
     * interval without an instance.
     */
    public static PreferencesApi activeSettings;
    @Inject
    public PreferencesApi settings;

    @Inject
    public ProxyStateListener captiveChecker;
    @Inject
    public AgentSettingsStore networkNames;
    @Inject
    public ClientInfo portalPreferences;



    /**
     * Fetched once by ensureInitialized and shared by all instances; alarmManager is fetched
     * lazily by scheduleAlarm.
     */
    public static ConnectivityManager connectivityManager;
    public static AlarmManager alarmManager;

    /**
     * True only after a registerForNetworks call returned true; scheduleAlarm skips the heartbeat
     * while this is true and the interval preference is zero or below.
     */
    public static Boolean registered = false;

    /**
     * Created once in ensureInitialized; onReceive passes it every network-change result and stops
     * re-registering when it reports spinning.
     */
    public static SpinDetector spinGuard;


    @Inject
    public ResponseHandler eventBus;
    @Inject public NetworkStateController vpnManager;

    /**
     * Injects dependencies on every call but fills each static field only while it is still null,
     * so the first instance's settings win. Throws WrappedException when no connectivity service
     * can be obtained, and the spin guard is created only after that check passes.
     */
    public final synchronized void ensureInitialized(Context context) throws WrappedException
    {
        final AppSubcomponent app = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(context.getApplicationContext()).getComponent());
        app.injectConnectivityPoller(this);

        if (activeSettings == null)
        {
            logger.warn("ConnJob: initializing...");
            activeSettings = settings;
        }

        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (connectivityManager == null)
            throw new WrappedException("Unable to get CONNECTIVITY_SERVICE");

        if (spinGuard == null)
            spinGuard = new SpinDetector("ConnJob", 40L, 5000L, 2000L);
    }

    /**
     * Registers for changes of the networks beside the active one.
     *
     * @param forceMobile register for mobile even when it is connected beside wifi
     * @return false when not initialized or there is nothing to register
     */
    @SuppressLint("MissingPermission")
    public boolean registerForNetworks(Context context, String source, boolean forceMobile)
    {
        //no support in less than 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        try
        {
            ensureInitialized(context);
        } catch (WrappedException ex)
        {
            logger.error("Unable to register for connectivity change: " + ex.getMessage());

            return false;
        }

        //unregister, setup

        NetworkInfo active = null;

        // Transports to watch depend on the active network: none active or an unknown type such as
        // a VPN watches mobile and wifi, mobile active watches wifi, and wifi or ethernet active
        // watches mobile unless mobile is already connected and forceMobile is false. Example:
        // wifi active, mobile connected, forceMobile false leaves the set empty, so the method
        // returns false and logs active containing WIFI and MOBILE.
        active = NetworkUtils.getActiveNetworkInfo(context);

        HashSet<Integer> register = new HashSet<>();
        // Type names collected only for the log line written when nothing is registered.
        HashSet<String> activeTypes = new HashSet<>();

        if (active == null)
        {
            register.add(ConnectivityManager.TYPE_MOBILE);
            register.add(ConnectivityManager.TYPE_WIFI);
        } else
        {
            activeTypes.add(active.getTypeName());

            switch (active.getType())
            {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:

                if (NetworkUtils.isTypeConnected(context, ConnectivityManager.TYPE_MOBILE) && !forceMobile)
                {
                    activeTypes.add("MOBILE");

                    if (PlatformFlags.verbose)
                        logger.warn("ConnJob: cell enabled while wifi active, can't register");
                    else
                        logger.info("ConnJob: cell enabled while wifi active, can't register");

                } else
                {
                    register.add(ConnectivityManager.TYPE_MOBILE);

                }

                break;

            case ConnectivityManager.TYPE_MOBILE:

                register.add(ConnectivityManager.TYPE_WIFI);

                break;

            default:

                //could be vpn, select most likely
                logger.warn("ConnJob no network, registering ALL");

                register.add(ConnectivityManager.TYPE_MOBILE);
                register.add(ConnectivityManager.TYPE_WIFI);
            }
        }

        if (register.isEmpty())
        {
            if (PlatformFlags.verbose)
                logger.warn("ConnJob: no networks to register, active={}", activeTypes.toString());
            else
                logger.info("ConnJob: no networks to register, active={}", activeTypes.toString());

            return false;
        }

        android.net.NetworkRequest.Builder request = new android.net.NetworkRequest.Builder();

        // Every transport goes into the same builder, so one request covers all of them; adding
        // the same capabilities again on later passes has no further effect.
        for (int type : register)
        {
            request.addTransportType(type).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                request.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
            }
        }


        logger.warn("ConnJob register for: {} active={} forcemobile={}", register, active != null ? active.getType() : -1, forceMobile);

        android.net.NetworkRequest networkRequest = request.build();

        // The same action and source serve both unregister and register, so a repeated call
        // replaces the earlier request tied to this PendingIntent instead of adding another.
        PendingIntent pi = createPendingIntent(context, NETWORK_CHANGE_ACTION, source);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                try
                {
                    // A failed unregister is only logged, and registration still goes ahead.
                    connectivityManager.unregisterNetworkCallback(pi);
                } catch (Exception ex)
                {
                    logger.error("ConnJob unregister failed: " + ex.getClass().getSimpleName() + " reason: " + ex.getMessage(), ex);
                }

                connectivityManager.registerNetworkCallback(networkRequest, pi);

            } catch (Exception ex)
            {
                logger.error("ConnJob register failed: " + ex.getClass().getSimpleName() + " reason: " + ex.getMessage(), ex);
            }

            // Returns true even if registration threw, because that exception is only logged
            // above.
            return true;
        }

        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(final Context context, Intent intent)
    {

        logger.debug("ConnJob: onReceive {}", intent);

        try
        {
            // A failed initialization is only logged, and the method carries on with whatever
            // static state exists.
            ensureInitialized(context);

        } catch (WrappedException ex)
        {
            logger.error("Unable to get Connectivity Manager: " + ex.getMessage());
        }

        String action = intent.getAction();
        String source = intent.getStringExtra(EXTRA_SOURCE);

        boolean doRefresh = false;
        NetworkInfo vpnNetworkInfo = null;

        // Only connectivity broadcasts and network callbacks supply a NetworkInfo for the VPN
        // check below; the heartbeat re-arms its alarm so it keeps firing.
        if (action == null)
        {
            logger.warn("ConnJob no action: {}", ".UNKNOWN");

            action = ".UNKNOWN";

        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            vpnNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        } else if (action.equals(HEARTBEAT_ACTION))
        {
            scheduleAlarm(context, "onReceive");
        } else if (action.equals(NETWORK_CHANGE_ACTION))
        {
            Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);

            if (network != null && connectivityManager != null)
            {
                vpnNetworkInfo = connectivityManager.getNetworkInfo(network);
            }

        } else
        {
            // Actions with no dot or a trailing dot are logged as unexpected and prefixed with
            // '.?'; e.g. FOO becomes .?FOO, whose suffix after the last dot is ?FOO.
            int snip = action.lastIndexOf('.');

            if (snip < 0 || snip >= (action.length() - 1))
            {
                logger.warn("ConnJob unexpected action: " + action);
                action = '.' + "?" + action;
            }
        }

        // Previous values are kept only for the summary log line.
        int prevNetworkType = lastNetworkType;
        String prevNetworkName = lastNetworkName;

        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo(context);

        // A change is flagged when the active network appears or disappears, when its type differs
        // from lastNetworkType, or on wifi with a known previous name when networkNames.getToken()
        // returns a different one; an unknown new name counts as no change. Example: last type 1
        // with name A, now type 0, so lastNetworkType becomes 0, the name null, and the change is
        // flagged.
        boolean networkChanged = false;

        //determine if we have network state changes
        if (netInfo == null)
        {
            //no current network
            if (lastNetworkType == -1)
            {
                //ignore, still no network

            } else
            {
                lastNetworkType = -1;
                networkChanged = true;
            }

        } else
        {
            if (netInfo.getType() == lastNetworkType)
            {
                //check for wifi SSID change
                if (lastNetworkName != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    String newName = networkNames.getToken();

                    if ((newName == null) || lastNetworkName.equals(newName))
                    {
                        //ignore, SSID unknown or unchanged
                    } else
                    {
                        networkChanged = true;
                    }

                    // Stored even when null, after which this name check is skipped until the
                    // network type changes.
                    lastNetworkName = newName;
                }
            } else
            {
                lastNetworkType = netInfo.getType();

                // A fresh wifi name comes from NetworkUtils.getWifiSsid, while the same-type check
                // above uses networkNames.getToken().
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    lastNetworkName = NetworkUtils.getWifiSsid(context);
                else
                    lastNetworkName = null;

                networkChanged = true;
            }

        }


        // One-element array that checkSpin fills as an out value; it starts at -1.
        int[] active = new int[] {-1};

        boolean isSpinning = spinGuard.checkSpin(networkChanged, active);

        // While spinning, the callback is dropped and registered cleared, so scheduleAlarm keeps
        // arming the heartbeat; otherwise the callback is re-registered on every delivery and
        // follows the current active network.
        if (isSpinning)
        {
            //unregister
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    connectivityManager.unregisterNetworkCallback(createPendingIntent(context, action, source));
                } catch (Exception ex)
                {
                    logger.error("ConnJob: unexpected error", ex);

                }

            }

            registered = false;

            logger.error("ConnJob spinning, unregistering: {}", active[0]);

        } else
        {
            registered = registerForNetworks(context, "onReceive", false);
        }


        // Logged in debug mode or when active[0] is a multiple of 10; a value left at -1 gives -1
        // % 10 = -1 in Java, so nothing is logged.
        if (Diagnostics.debugEnabled || active[0] % 10 == 0)
        {
            final String suffix = action.substring(action.lastIndexOf('.') + 1);
            final String src = source == null ? "?" : source;

            StringBuilder sb = new StringBuilder();

            sb.append("ConnJob: type=").append(suffix).append('/').append(src);

            if (netInfo == null)
                sb.append(" active=NONE");
            else
                sb.append(" active=").append(netInfo.getTypeName()).append('/').append(netInfo.getType()).append('/')
                        .append(netInfo.getType() == ConnectivityManager.TYPE_WIFI ? (lastNetworkName == null || lastNetworkName.length() == 0 ? "?" : lastNetworkName) : "")
                        .append(" connected=").append(netInfo.isConnected());

            // Type 1 is ConnectivityManager.TYPE_WIFI, so the previous name is shown only when the
            // previous network was wifi.
            sb.append(" last=").append(prevNetworkType).append('/').append(prevNetworkType == 1 ? (prevNetworkName == null || prevNetworkName.length() == 0 ? "?" : prevNetworkName) : "")
                    .append(" pid=").append(android.os.Process.myPid());

            logger.warn(sb.toString());
        }

        boolean isVpnChange = false;

        // VPN transitions are examined only when PlatformFlags.verbose is set.
        if (PlatformFlags.verbose)
        {

            if (vpnNetworkInfo != null && vpnNetworkInfo.getType() == ConnectivityManager.TYPE_VPN)
            {
                boolean isVpnEstablished = false;
                try
                {
                    // A WrappedException here means the service is not available yet, and the VPN
                    // is treated as not established.
                    isVpnEstablished = DohServiceHolder.getInstance().isVpnInterfaceEstablished();
                } catch (WrappedException ex)
                {
                    //no service yet
                }

                logger.debug("VPN change: isVpnEstablished={} moboVpnConnected={} changednetwork={}", isVpnEstablished, moboVpnConnected, vpnNetworkInfo);

                // Not established: another VPN's CONNECTED posts Flag(true), and its DISCONNECTED,
                // unless moboVpnConnected was set, posts Flag(false), clears VPN_REVOKED, turns
                // retrying on and forces a refresh. Established: moboVpnConnected is set and
                // Flag(false) posted.
                if (!isVpnEstablished)
                {
                    if (vpnNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
                    {
                        logger.warn("Vpn Change: other vpn connected");
                        eventBus.onComplete(new Flag(true));

                    } else if (vpnNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED)
                    {

                        if (!moboVpnConnected)
                        {
                            logger.debug("Vpn Change: other vpn disconnected");
                            eventBus.onComplete(new Flag(false));
                            settings.setBoolean(PrefKey.VPN_REVOKED, false);
                            this.vpnManager.setRetrying(true);
                            isVpnChange = true;

                        } else
                        {
                            logger.debug("Vpn Change: Mobo disconnected");
                        }
                    }
                    moboVpnConnected = false;
                } else
                {
                    logger.debug("Vpn Change: Mobo connected");
                    moboVpnConnected = true;
                    eventBus.onComplete(new Flag(false));
                }
            }

            if (isVpnChange)
                doRefresh = true;
        }

        if (networkChanged)
            doRefresh = true;

        // Sent with the application context and the current active NetworkInfo, which is null when
        // there is no network.
        if (doRefresh)
        {
            sendNetworkRefresh(context.getApplicationContext(), netInfo);
        }

        //captive check after network type/name notifications update
        if (lastNetworkType == 0)
        {
            //check if wifi is behind a captive portal while mobile is active
            try
            {
                // lastNetworkType 0 is TYPE_MOBILE; the state range below spans CONNECTING through
                // CONNECTED in the enum's order, which includes AUTHENTICATING and
                // OBTAINING_IPADDR.
                NetworkInfo wifiInfo = NetworkUtils.getNetworkInfo(context, ConnectivityManager.TYPE_WIFI, true);

                NetworkUtils.logNetworkInfo(false, "mobile active, wifi captive?", context, wifiInfo);

                if (wifiInfo.getDetailedState().ordinal() >= NetworkInfo.DetailedState.CONNECTING.ordinal()
                        && wifiInfo.getDetailedState().ordinal() <= NetworkInfo.DetailedState.CONNECTED.ordinal())
                    CaptivePortalCheckTaskService.launchCaptivePortalCheck(context, captiveChecker, portalPreferences, "ConnJob");

            } catch (WrappedException wne)
            {
                //ignore, no wifi
                logger.info("No wifi");
            }
        }
    }

    /**
     * Starts polling connectivity for the app: registers for the networks beside the active one
     * and arms the heartbeat alarm. Returns false when nothing could be registered.
     */
    public static boolean initialize(Context context)
    {
        // registered is assigned before scheduleAlarm reads it; below Android M
        // registerForNetworks returns false before initializing, and that false short-circuits the
        // check so activeSettings is not read while it may still be null.
        registered = new ConnectivityPoller().registerForNetworks(context, "initialize", false);
        scheduleAlarm(context, "initialize");
        return registered;
    }

    /**
     * Builds an explicit command intent for this app's package carrying command 516 and the
     * NetworkInfo extra, then hands it to b.v0.
     */
    public static void sendNetworkRefresh(Context context, NetworkInfo netInfo)
    {
        logger.warn("onNetworkChange: sending REFRESH_NETWORKINFO {}", netInfo);

        boolean networkOn = ServiceManager.running;

        Intent msgIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 516)
                .putExtra("networkInfo", netInfo);

        b.v0(context, msgIntent.setPackage(context.getPackageName()));
    }

    /**
     * The heartbeat is a one-shot RTC_WAKEUP alarm 60 * 1000 = 60000 ms ahead, and onReceive
     * re-arms it on each HEARTBEAT_ACTION, forming a loop. The interval preference is only
     * compared with zero, and only while registered is true; its value never changes the delay.
     */
    public static void scheduleAlarm(Context context, String source)
    {
        //no alarm checking to relaunch
        if (registered && activeSettings.getInt(PrefKey.CONNPOLLER_ALARM_INTERVAL) <= 0)
            return;

        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = createPendingIntent(context, HEARTBEAT_ACTION, source);

        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + (60 * 1000), pi);
    }

    /**
     * Explicit intent addressed to this receiver class within the app's package; the action is
     * optional and the source label goes into EXTRA_SOURCE.
     */
    public static Intent createIntent(Context context, String action, String s)
    {
        Intent intent = new Intent(context, ConnectivityPoller.class)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_SOURCE, s);

        if (action != null)
            intent.setAction(action);

        return intent;
    }

    /**
     * Built on the application context with request code 0 and FLAG_CANCEL_CURRENT, so
     * registerForNetworks, onReceive and scheduleAlarm derive their PendingIntents the same way.
     */
    public static PendingIntent createPendingIntent(Context context, String action, String s)
    {
        return b.h0(context.getApplicationContext(), 0, createIntent(context, action, s), PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
