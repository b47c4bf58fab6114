/*
 * Derives a device identifier by MD5-hashing whichever input is usable, preferring the device id
 * over the MDN, and tags it with the Source it came from. create does the derivation on every
 * call. resolve reads a saved hash and source from preferences, and only when either is missing or
 * empty does it call create and save both, so later calls get the saved identity back.
 */
package app.device.identity;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.logging.LoggerProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;

public class DeviceIdentity {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DeviceIdentity.class.getSimpleName());
    public final String hash;
    public final Source source;

    public enum Source {
        ESN, DEVICE_ID, MDN, NONE
    }

    public DeviceIdentity(String hash, Source source) {
        this.hash = hash;
        this.source = source;
    }

    public static DeviceIdentity create(String deviceId, String mdn) {
        Source source;
        String seed;
        DeviceIdentity deviceIdentity = null;
        // A device id counts as missing when it is null, empty or the literal text NULL, and mdn
        // gets the same test; seed stays null only when both are missing.
        if (deviceId == null || deviceId.isEmpty() || "NULL".equals(deviceId)) {
            if (mdn == null || mdn.isEmpty() || "NULL".equals(mdn)) {
                seed = null;
                source = null;
            } else {
                seed = "ZHVKpSpX" + mdn;
                source = Source.MDN;
            }
        } else if (deviceId.startsWith("yRdHpTuc")) {
            seed = deviceId;
            source = Source.ESN;
        } else {
            seed = deviceId;
            source = Source.DEVICE_ID;
        }
        if (!(seed == null || source == null)) {
            StringBuffer buf = new StringBuffer();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(seed.getBytes(TextUtils2.UTF8));
                byte[] digest = md.digest();
                for (byte b : digest) {
                    // Masks the signed byte to 0..255 and pads with a leading zero so each byte
                    // gives two hex digits: 0x0A becomes 0a and -1 becomes ff, so the 16-byte
                    // digest yields 32 lowercase characters.
                    int i = b & 255;
                    if (i < 16) {
                        buf.append('0');
                    }
                    buf.append(Integer.toHexString(i));
                }
                deviceIdentity = new DeviceIdentity(buf.toString(), source);
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable the error is only logged, deviceIdentity stays null, and
                // the random fallback below is returned.
                Logger logger = log;
                StringBuilder localStringBuilder = new StringBuilder();
                localStringBuilder.append("Error: ");
                localStringBuilder.append(e);
                logger.warn(localStringBuilder.toString());
            }
        }
        if (deviceIdentity == null) {
            // No usable identifier: fall back to a random value
            return new DeviceIdentity(String.valueOf(UUID.randomUUID().hashCode()), Source.NONE);
        }
        return deviceIdentity;
    }

    public static DeviceIdentity resolve(String deviceId, String mdn, PreferencesApi preferences) {
        String deviceGuid = preferences.getString(PrefKey.DEVICE_GUID);
        String guidKey = preferences.getString(PrefKey.DEVICE_GUID_TYPE);
        if (deviceGuid == null || deviceGuid.isEmpty() || guidKey == null || guidKey.isEmpty()) {
            DeviceIdentity deviceIdentity = create(deviceId, mdn);
            preferences.setString(PrefKey.DEVICE_GUID, deviceIdentity.hash);
            preferences.setString(PrefKey.DEVICE_GUID_TYPE, deviceIdentity.source.name());
            return deviceIdentity;
        }
        // The stored type must be a Source constant name such as DEVICE_ID, because Source.valueOf
        // throws IllegalArgumentException for any other text.
        return new DeviceIdentity(deviceGuid, Source.valueOf(guidKey));
    }
}
