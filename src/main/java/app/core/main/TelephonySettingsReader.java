package app.core.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.cache.usage.SettingsReader;
import app.core.main.manager.TelephonyHelper;
import app.prefs.PreferencesApi;

import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SettingsReader over Android's TelephonyManager and the app's config: the phone permissions still
 * to request, the phone number, SIM/network operators and the supported billing methods.
 */
public class TelephonySettingsReader implements SettingsReader {
    public final Context context;
    public final TelephonyManager telephonyManager;
    public final PreferencesApi settings;
    public final TelephonyHelper helper;
    /**
     * This is the cached number. Null means both "not read yet" and "unknown", so an unknown
     * number is read again on every call.
     */
    private String phoneNumber;

    public TelephonySettingsReader(Context context, TelephonyManager telephonyManager, PreferencesApi settings,
                                   TelephonyHelper helper) {
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.settings = settings;
        this.helper = helper;
    }

    /** The phone permissions that are not granted yet (READ_PHONE_NUMBERS only when the number is posted). */
    @Override
    public List<String> listKeys() {
        List<String> permissions = new ArrayList<>();
        if (!isKnown(Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        // READ_PHONE_NUMBERS exists only from API 26 (O), so it is never requested on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()
                && !isKnown(Manifest.permission.READ_PHONE_NUMBERS)) {
            permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        return permissions;
    }

    /** Whether the permission is granted. */
    @Override
    public boolean isKnown(String key) {
        return ContextCompat.checkSelfPermission(context, key) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The device's phone number, or null when unknown or not permitted. international formats it as
     * E.164 with the SIM's country; force reads it again instead of the number read before.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public String formatLabel(boolean international, boolean force) {
        // force skips the cache. Otherwise a known number is reused without reading it or checking
        // the permission again.
        if (force || phoneNumber == null) {
            String number = null;
            if (telephonyManager != null) {
                try {
                    number = telephonyManager.getLine1Number();
                } catch (SecurityException e) {
                    number = null;
                }
            }
            // An empty number is stored as null, so callers never get "" back.
            phoneNumber = number == null || number.isEmpty() ? null : number;
        }
        if (phoneNumber == null || !international) {
            return phoneNumber;
        }
        String iso = getLocale();
        // The SIM country is passed in upper case, e.g. "us" becomes "US".
        String e164 = iso == null ? null : PhoneNumberUtils.formatNumberToE164(phoneNumber, iso.toUpperCase());
        // When there is no SIM country or formatting gives null, the raw number is returned
        // instead of null.
        return e164 != null ? e164 : phoneNumber;
    }

    /** Whether the device has the system feature (e.g. PackageManager.FEATURE_TELEPHONY). */
    @Override
    public boolean hasFlag(String flag) {
        return context.getPackageManager().hasSystemFeature(flag);
    }

    /** The default SIM's operator (MCC+MNC). */
    @Override
    public String getToken() {
        return telephonyManager == null ? null : telephonyManager.getSimOperator();
    }

    /** The country of the registered network (ISO code). */
    @Override
    public String getRegion() {
        return telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
    }

    /** The SIM's country (ISO code). */
    @Override
    public String getLocale() {
        return telephonyManager == null ? null : telephonyManager.getSimCountryIso();
    }

    /** The registered network's operator name. */
    @Override
    public String getHost() {
        return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
    }

    /** The SIM operator's name when secure, else the network operator's name. */
    @Override
    public String getPort(boolean secure) {
        if (telephonyManager == null) {
            return null;
        }
        return secure ? telephonyManager.getSimOperatorName() : telephonyManager.getNetworkOperatorName();
    }

    /** The supported billing method names of the config. */
    @Override
    public List<String> listNames() {
        Map<String, String> methods = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        // Only the map's values are the names. A missing map gives an empty list, never null.
        return methods == null ? new ArrayList<String>() : new ArrayList<>(methods.values());
    }

    /** The network operator (MCC+MNC). */
    @Override
    public String getPath() {
        return getNetworkMccMnc();
    }

    /** Whether the device has telephony. */
    @Override
    public boolean isEnabled() {
        // Needs both a telephony manager and the FEATURE_TELEPHONY system feature.
        return telephonyManager != null && hasFlag(PackageManager.FEATURE_TELEPHONY);
    }

    /** Whether the SIM is missing or not ready. */
    @Override
    public boolean isReadOnly() {
        // A missing telephony manager counts as no SIM ready, so this returns true.
        return telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY;
    }

    /** Whether the device is roaming. */
    @Override
    public boolean isSecure() {
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }

    /** The SIM operator's name. */
    @Override
    public String getOwner() {
        return getPort(true);
    }

    /** The supported billing methods of the config, comma separated (the SUPPORTED_BILLING_METHODS header). */
    @Override
    public String getLabel() {
        StringBuilder label = new StringBuilder();
        for (String name : listNames()) {
            // A comma goes only between names: ["a", "b"] gives "a,b", and no methods give "".
            if (label.length() > 0) {
                label.append(',');
            }
            label.append(name);
        }
        return label.toString();
    }

    /** The active SIMs' operators; the default SIM's when the subscriptions can't be read. */
    @Override
    public List<String> getSimMccMncList() {
        List<String> operators = helper == null ? new ArrayList<String>() : helper.getActiveSimOperators();
        if (operators.isEmpty()) {
            String simOperator = getToken();
            // An empty or missing SIM operator is left out, so the result may still be empty.
            if (simOperator != null && !simOperator.isEmpty()) {
                operators.add(simOperator);
            }
        }
        return operators;
    }

    @Override
    public String getNetworkMccMnc() {
        if (telephonyManager == null) {
            return null;
        }
        String operator = telephonyManager.getNetworkOperator();
        // An empty operator string is returned as null, the same as when there is no telephony
        // manager.
        return operator == null || operator.isEmpty() ? null : operator;
    }
}
