/*
 * Drives a live diagnostics screen showing call state, cell service and signal, Wi-Fi state and
 * signal, wlan0 traffic counters and user activity. A PhoneStateListener writes telephony
 * callbacks straight into views and shares cellServiceState and dataConnectionState so service and
 * data state appear together. onCreate injects dependencies before phone listening starts.
 * onResume sets the monitoring flag, registers the Wi-Fi and activity receivers and starts a
 * thread that polls the counters about once a second. onPause clears the flag, interrupts that
 * thread, unregisters both receivers and stops the phone listener.
 */
package com.velledex.cacheengine.app.connectionmonitor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.logging.LoggerProvider;
import app.activity.ActivityUpdates;
import app.cache.error.WrappedException;
import app.cache.forwarding.ProxySession;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.TelephonyInfo;
import app.di.TelephonyInfo.SignalStrength2;
import app.di.TelephonyInfo.SignalStrength2.SignalType;
import app.di.WifiUtils;
import app.wifi.WifiSignalReceiver;
import app.core.res.R;

import f.e.a.d.d.o.r.b;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ConnectionMonitorActivity extends Activity
implements ActivityCompat.OnRequestPermissionsResultCallback {
	public static final Logger	logger	= LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionMonitorActivity.class.getSimpleName());
	/**
	 * Each callback updates its own views directly and then calls the superclass method; it stays
	 * registered only between startPhoneListening and the LISTEN_NONE calls in onPause or
	 * onDestroy.
	 */
	public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any state outside the three handled constants keeps this UNKNOWN text; only RINGING
			// shows the number passed in.
			String callState = "UNKNOWN";
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				callState = "IDLE";
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				callState = "RINGING (" + incomingNumber + ")";
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callState = "OFF HOOK";
			}
			((TextView)findViewById(R.id.call_state_name)).setText(callState);
			super.onCallStateChanged(state, incomingNumber);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			((TextView)findViewById(R.id.location_name)).
			setText(location.toString());
			super.onCellLocationChanged(location);
		}

		// The domain line reads domainSource, so injection in onCreate must happen before
		// listening starts.
		@Override
		public void onDataActivity(int direction) {
			((TextView)findViewById(R.id.data_activity_name)).
			setText(b.x(direction));
			((TextView)findViewById(R.id.data_activity_domain)).
			setText("Opening domain: " + domainSource.getSessionId());
			super.onDataActivity(direction);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// Only DATA_CONNECTED changes the stored data state, so after a disconnect the screen
			// keeps showing the last connected value.
			if (state == TelephonyManager.DATA_CONNECTED) {
				dataConnectionState =
						b.l0(state, networkType);
				((TextView)findViewById(R.id.cell_state_name)).
						setText(cellServiceState + " / " + dataConnectionState);
			}
			super.onDataConnectionStateChanged(state, networkType);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// Every service change also blanks the signal details and empties the signal bar, so
			// those show only readings that arrive after the latest service change.
			switch (serviceState.getState()) {
			case ServiceState.STATE_IN_SERVICE:
				cellServiceState = "IN SERVICE";
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				cellServiceState = "OUT OF SERVICE";
				break;
			case ServiceState.STATE_EMERGENCY_ONLY:
				cellServiceState = "EMERGENCY ONLY";
				break;
			case ServiceState.STATE_POWER_OFF:
				cellServiceState = "POWER OFF";
				break;
			default:
				cellServiceState = "UNKNOWN";
			}
			((TextView)findViewById(R.id.cell_state_name)).
			setText(cellServiceState + " / " + dataConnectionState);
			((TextView)findViewById(R.id.cell_signal_details)).setText("");
			((ProgressBar)findViewById(R.id.cell_signal_level_progressBar)).setProgress(0);
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			final Context applicationContext = getApplicationContext();
			final SignalStrength2 strength;
			// From API 23 the platform level is shown as bars out of 4, e.g. level 3 fills the bar
			// to 75.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				strength = new SignalStrength2(signalStrength.getLevel(), 4, SignalType.BARS);
			} else if (signalStrength.isGsm()) {
				telephonyCheck:
				if (applicationContext != null) {
					try {
						TelephonyInfo.checkTelephonyAccess(applicationContext);
					} catch (WrappedException e) {
						break telephonyCheck;
					}
					// a check that does not fail continues to the GSM reading
					break telephonyCheck;
				}
				// A GSM reading of 99 is the platform's "unknown" value; it falls back to CDMA
				// dBm, then EVDO dBm, then -90 when each is non-negative.
				int gsmSignalStrength = signalStrength.getGsmSignalStrength();
				if (gsmSignalStrength != 99) {
					strength = new SignalStrength2(gsmSignalStrength, 31, SignalType.ASU);
				} else {
					int dbm = signalStrength.getCdmaDbm();
					if (dbm >= 0) {
						dbm = signalStrength.getEvdoDbm();
						if (dbm >= 0) {
							dbm = -90;
						}
					}
					strength = new SignalStrength2(dbm, -90, SignalType.DBM);
				}
			} else {
				int evdoSnr = signalStrength.getEvdoSnr();
				int cdmaDbm = signalStrength.getCdmaDbm();
				int cdmaEcio = signalStrength.getCdmaEcio();
				// An EVDO SNR of -1 means no EVDO reading, so the CDMA dBm and Ec/Io are each
				// mapped to a 0 to 4 level. For example dBm -98 gives 1 and Ec/Io -95 gives 3, so
				// dBm is reported; equal levels report Ec/Io.
				if (evdoSnr == -1) {
					int dbmLevel = cdmaDbm >= -75 ? 4 : cdmaDbm >= -85 ? 3 : cdmaDbm >= -95 ? 2 : cdmaDbm >= -100 ? 1 : 0;
					int ecioLevel = 4;
					if (cdmaEcio < -90) {
						if (cdmaEcio >= -110) {
							ecioLevel = 3;
						} else if (cdmaEcio >= -130) {
							ecioLevel = 2;
						} else if (cdmaEcio >= -150) {
							ecioLevel = 1;
						} else {
							ecioLevel = 0;
						}
					}
					// report whichever measurement gives the weaker level
					if (dbmLevel < ecioLevel) {
						strength = new SignalStrength2(cdmaDbm, -110, SignalType.DBM);
					} else {
						strength = new SignalStrength2(cdmaEcio, -170, SignalType.DBM);
					}
				} else {
					// With an EVDO reading, SNR is shown out of 8.
					strength = new SignalStrength2(evdoSnr, 8, SignalType.SNR);
				}
			}
			// The bar for DBM readings is log(level - max) * 100 / log(-max). For example, cdmaDbm
			// -80 with max -110 gives log 30 / log 110 ≈ 0.72, so 72. Other types use level / max
			// as a percent, e.g. ASU 15 of 31 gives 48.
			String details = "";
			// Reflection collects every integer field whose name matches the network family (Gsm
			// or Lte for GSM, Cdma or Evdo otherwise) into a space-separated list; unreadable
			// fields are skipped silently.
			for (Field field : signalStrength.getClass().getDeclaredFields()) {
				boolean skip = signalStrength.isGsm()?
						!(field.getName().contains("Gsm") || field.getName().contains("Lte")) :
						!(field.getName().contains("Cdma") || field.getName().contains("Evdo"));
				if (skip) {
					continue;
				}
				field.setAccessible(true);
				try {
					Object value = field.get(signalStrength);
					if (value instanceof Integer) {
						details += field.get(signalStrength) + " ";
					}
				} catch (IllegalAccessException e) {
				}
			}
			((TextView)findViewById(R.id.cell_signal_details)).
			setText(details);
			((TextView)findViewById(R.id.cell_signal_level_name)).
			setText(strength.toString());
			((ProgressBar)findViewById(R.id.cell_signal_level_progressBar)).
			setProgress((strength.type == SignalType.DBM)?
					(int)(Math.log(strength.level - strength.max) * 100.0 / Math.log(-strength.max)) :
						(int)((float)strength.level / strength.max * 100.0f));
			super.onSignalStrengthsChanged(signalStrength);
		}
	};
	/**
	 * Shows the description of each activity broadcast, or NONE when it cannot be parsed; it is
	 * registered and removed through connectionTracker in onResume and onPause.
	 */
	public class UserActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String activities;
			try {
				activities = ActivityUpdates.describeActivities(intent);
			} catch (WrappedException e) {
				activities = "NONE";
			}
			((TextView)findViewById(R.id.user_activity_name)).
			setText(
					activities
					);
		}

	}

	/**
	 * Both injected fields are null until onCreate runs the component injection.
	 */
	public @Inject ProxySession domainSource;
	public @Inject ActivityUpdates connectionTracker;
	/**
	 * These two strings are shared by the service and data callbacks so each can redraw the
	 * combined "service / data" text.
	 */
	public String	cellServiceState	= "";
	public String	dataConnectionState	= "";

	public BroadcastReceiver	wifiReceiver;
	/**
	 * Set in onResume and cleared in onPause; the stats thread loops only while it is true.
	 */
	public boolean monitoring = false;
	/**
	 * A new thread replaces this one on each resume.
	 */
	public Thread statsThread;

	public UserActivityReceiver receiver;

	/**
	 * Both phone state and coarse location must be granted before the listener is registered.
	 */
	public final boolean hasPhonePermissions() {
		return
				ContextCompat.checkSelfPermission(ConnectionMonitorActivity.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(ConnectionMonitorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Without both permissions nothing is registered here; registration happens later in
	 * onRequestPermissionsResult once both are granted.
	 */
	public final void startPhoneListening() {
		if (hasPhonePermissions()) {
			((TelephonyManager)getSystemService(
					Context.TELEPHONY_SERVICE)).listen(
							phoneStateListener,
							PhoneStateListener.LISTEN_CALL_STATE
							|PhoneStateListener.LISTEN_CELL_LOCATION
							|PhoneStateListener.LISTEN_DATA_ACTIVITY
							|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							|PhoneStateListener.LISTEN_SERVICE_STATE
							|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							|PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
							|PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
							|PhoneStateListener.LISTEN_CELL_INFO
							);
		} else {
			// Each missing permission is requested separately, with code 124 for phone state and
			// 123 for location.
			if (ContextCompat.
					checkSelfPermission(ConnectionMonitorActivity.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						ConnectionMonitorActivity.this,
						new String[]{android.Manifest.permission.READ_PHONE_STATE},
						124);
			}
			if (ContextCompat.
					checkSelfPermission(ConnectionMonitorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						ConnectionMonitorActivity.this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						123);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity is shown so the readings keep updating.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent()).injectConnectionMonitorActivity(this);
		// The component injection above must run before startPhoneListening and onResume, which
		// use domainSource and connectionTracker.
		setContentView(R.layout.activity_connection_monitor);
		getResources().getStringArray(R.array.signal_level_names);
		startPhoneListening();
		// The receiver is created once here and reused by each onResume and onPause pair.
		receiver = new UserActivityReceiver();
	}

	/**
	 * Stops the phone listener again in case onPause did not run.
	 */
	@Override
	public void onDestroy() {
		((TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE)).listen(
						phoneStateListener,
						PhoneStateListener.LISTEN_NONE
						);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// suspend updates
		monitoring = false;
		// Interrupting wakes the stats thread from its sleep so it sees monitoring as false and
		// ends promptly.
		try {
			statsThread.interrupt();
		} catch (SecurityException e) {
		}
		connectionTracker.disableUpdates(this, receiver);
		CacheUtilities.safeUnregisterReceiver(this, wifiReceiver);
		// Cleared so the next onResume registers a fresh WifiSignalReceiver.
		wifiReceiver = null;
		((TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE)).listen(
						phoneStateListener,
						PhoneStateListener.LISTEN_NONE
						);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request code is ignored; listening starts only when both permissions are now
		// granted, so granting just one does nothing.
		if (hasPhonePermissions()) {
			((TelephonyManager)getSystemService(
					Context.TELEPHONY_SERVICE)).listen(
							phoneStateListener,
							PhoneStateListener.LISTEN_CALL_STATE
							|PhoneStateListener.LISTEN_CELL_LOCATION
							|PhoneStateListener.LISTEN_DATA_ACTIVITY
							|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							|PhoneStateListener.LISTEN_SERVICE_STATE
							|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							|PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
							|PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
							|PhoneStateListener.LISTEN_CELL_INFO
							);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		monitoring = true;
		startPhoneListening();
		// A null NetworkInfo makes updateWifiState query WifiManager directly for the initial
		// display.
		updateWifiState(this, null);
		IntentFilter filter =
				new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// The receiver gets this activity, and the filter covers signal, Wi-Fi enable and
		// supplicant changes.
		wifiReceiver = (new WifiSignalReceiver(this));
		registerReceiver(wifiReceiver, filter);
		// start listening for user activity
		if (!connectionTracker.enableUpdates(this, receiver, 10000l)) {
			// If activity updates cannot be enabled with the 10000 interval, the error is shown in
			// place of activity text.
			TextView uae = (TextView)findViewById(R.id.user_activity_name);
			uae.setText("ERROR, NOT CONNECTED");
		}
		// Views may only be touched on the main thread, so the polling thread posts its text
		// through this handler.
		final Handler handler = new Handler(Looper.getMainLooper());
		statsThread =
				new Thread() {
			// Returns the file's first line, "?" for an empty file, or the first 10 characters of
			// the error message when reading fails; the file is always closed.
			private String readStat(String filename) {
				String stat = "?";
				RandomAccessFile reader = null;
				try {
					reader = new RandomAccessFile(filename, "r");
					stat = reader.readLine();
					if (stat == null) { stat = "?"; }
				} catch (IOException e) {
					stat = e.getMessage().substring(0, 10);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
				}
				return stat;
			}

			@Override
			public void run() {
				// Each pass reads eight counters from the wlan0 statistics files, each pair as
				// transmitted then received, e.g. "Bytes: tx / rx".
				while (monitoring) {
					final String host = "wlan0";
					final StringBuilder builder =
							new StringBuilder().
							append("Bytes: ").
							append(readStat("/sys/class/net/"+host+"/statistics/tx_bytes")).
							append(" / ").
							append(readStat("/sys/class/net/"+host+"/statistics/rx_bytes")).
							append('\n').
							append("Packets: ").
							append(readStat("/sys/class/net/"+host+"/statistics/tx_packets")).
							append(" / ").
							append(readStat("/sys/class/net/"+host+"/statistics/rx_packets")).
							append('\n').
							append("Dropped: ").
							append(readStat("/sys/class/net/"+host+"/statistics/tx_dropped")).
							append(" / ").
							append(readStat("/sys/class/net/"+host+"/statistics/rx_dropped")).
							append('\n').
							append("Errors: ").
							append(readStat("/sys/class/net/"+host+"/statistics/tx_errors")).
							append(" / ").
							append(readStat("/sys/class/net/"+host+"/statistics/rx_errors")).
							append('\n');
					handler.post
					(new Runnable () {
						@Override
						public void run() {
							((TextView)findViewById(R.id.net_stats_name)).
							setText(builder.toString());
						}
					});
					// An interrupt only ends the sleep early; the loop then exits because onPause
					// has already cleared monitoring.
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		statsThread.start();
	}

	/**
	 * Signal at or below -90 dBm gives 0 and at or above -55 gives 100; -70 dBm gives (20 * 99 /
	 * 35), truncated to 56.
	 */
	public final void updateWifiSignal(int rssi) {
		((TextView)findViewById(R.id.wifi_signal_level_name)).
		setText(rssi + " dBm");
		// map -90 dBm .. -55 dBm onto the progress range
		final int progress = (rssi <= -90) ? 0 :
			(rssi >= -55) ? 100 :
				(int)((rssi + 90) * 99.0f / 35.0f);
		((ProgressBar)findViewById(R.id.wifi_signal_level_progressBar)).
		setProgress(progress);
	}

	/**
	 * Only a null or connected Wi-Fi NetworkInfo is examined; otherwise the text stays UNKNOWN.
	 * The result is NOT ENABLED, NOT CONNECTED, or SSID plus security type once the supplicant has
	 * completed. The signal is updated whenever Wi-Fi is enabled, even when not connected.
	 */
	public final void updateWifiState(Context context, NetworkInfo netInfo) {
		String report = "UNKNOWN";
		if ((netInfo == null) ||
				((netInfo.getType() == ConnectivityManager.TYPE_WIFI) &&
						netInfo.isConnected())) {
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			report = "NOT ENABLED";
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				report = "NOT CONNECTED";
				if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					report = connectionInfo.getSSID()+" / "+WifiUtils.getWifiSecurityType(context, ConnectionType.WIFI, null, false);
				}
				updateWifiSignal(connectionInfo.getRssi());
			}
		}
		((TextView)findViewById(R.id.wifi_state_name)).
		setText(report);
	}

}
