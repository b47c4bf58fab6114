/*
 * Stores the client's auth account list in shared preferences as AES/GCM ciphertext and keeps a
 * parsed copy in the inherited auths field. saveAuths turns the list into JSON and appends a fixed
 * marker string. It encrypts the result with a key derived from the stored AOID and device GUID
 * and writes it under "auths". It then passes the same plaintext to restoreAuths, which strips the
 * marker, parses the list and fires the callback. decrypt reverses encrypt's "IV:ciphertext"
 * layout with the same derived key.
 */
package auth.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.agent.messaging.model.AgentAuthForClient;

import auth.proxy.AuthSourceBase;
import auth.proxy.ClientAuthBase;
import app.prefs.Base64Util;
import app.core.common.KeyDerivation;
import app.prefs.PrefKey;
import app.prefs.TextUtils2;
import app.logging.LoggerProvider;
import app.core.util.text.LogText;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

//加密保存auth账户的存储
public class EncryptedAuthStore extends ClientAuthBase {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(EncryptedAuthStore.class
            .getSimpleName());
    /**
     * Opened once in the constructor in private mode (0), and the single editor created there is
     * reused for every save.
     */
    public SharedPreferences prefs2;
    public SharedPreferences.Editor editor;

    public EncryptedAuthStore(Context ctx) {
        prefs2 = ctx.getSharedPreferences("authentication_preference", 0);
        editor = prefs2.edit();
    }

    //backing存储上保存的身份验证账户。
    @Override
    public boolean saveAuths(List<AgentAuthForClient> auths) {
        boolean result = false;
        try {
            String sanityStr = "boards_hit_back"; // 用于检测解密是否正常工作
            String val = config.toJson(auths);
            String toStore = encrypt(val.concat(sanityStr));
            editor.putString("auths", toStore);
            editor.commit();
            result = true;
            // restoreAuths gets the plaintext directly rather than a decrypted read-back, so the
            // in-memory list matches what was just written. result is already true, so an
            // exception thrown here is logged and the method still returns true.
            restoreAuths(val.concat(sanityStr));
        } catch (Exception e) {
            log.debug("authXXX: unable to encrypt prefs", e);
        }
        return result;
    }

    public final String encrypt(String val) throws InvalidKeyException {
        String encryptionKey = deriveKey();
        String encodedString = null;
        try {
            // The derived key string is re-encoded as UTF-8, and Arrays.copyOf cuts it to 16 bytes
            // or pads it with zero bytes, giving an AES-128 key. decrypt builds the same key the
            // same way.
            Key aesKey = new SecretKeySpec(Arrays.copyOf(encryptionKey.getBytes("UTF-8"), 16),
                    "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher chooses one. It is read back from the cipher
            // parameters and stored in front of the ciphertext as base64(IV) + ":" +
            // base64(ciphertext).
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            IvParameterSpec spec = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
            byte[] encrypted = cipher.doFinal(val.getBytes("UTF-8"));
            encodedString = Base64Util.encode(spec.getIV()) + ":" + Base64Util.encode(encrypted);
        } catch (Exception e) {
            throw new InvalidKeyException("Error decrypting: " + e.getMessage());
        }
        return encodedString;
    }

    public final String decrypt(final String encryptedContent) throws InvalidKeyException {
        String encryptionKey = deriveKey();
        try {
            Key aesKey = new SecretKeySpec(Arrays.copyOf(encryptionKey.getBytes("UTF-8"), 16),
                    "AES");
            // Input without a ":" makes index 1 fail. That failure, like any failure of decryption
            // itself, leaves as InvalidKeyException.
            String prefix = encryptedContent.split(":")[0];
            String content = encryptedContent.split(":")[1];
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Base64Util.decode(prefix)));
            byte[] plain = cipher.doFinal(Base64Util.decode(content));
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            throw new InvalidKeyException("Error decrypting: " + e.getMessage());
        }
    }

    public final String deriveKey() {
        // Reads from the inherited prefs, not prefs2, so changing the AOID or device GUID changes
        // the key, and text encrypted under the old key no longer decrypts.
        String uid = String.valueOf(prefs.getLong(PrefKey.AOID));
        String guid = prefs.getString(PrefKey.DEVICE_GUID);
        byte[] plainBytes = KeyDerivation.derive(uid.concat(guid));
        return new String(plainBytes, TextUtils2.UTF8);
    }

    public final void restoreAuths(String original) {
        final String sanityStr = "boards_hit_back"; //用于检测解密是否正常工作
        log.debug("updated auths with {}",  LogText.forLog(original));
        List<AgentAuthForClient> auths = null;
        if(original != null) {
            // Every occurrence of the marker is removed before parsing. A null input, or one
            // without the marker, leaves auths null, and the callback fires with null in those
            // cases too.
            if(original.indexOf(sanityStr) != -1) {
                String toParse = original.replace(sanityStr, "");
                auths = config.parseList(toParse, AgentAuthForClient.class);
            }
            else {
                AuthSourceBase.logger.error("decryption error when sanity string is not present");
            }
        }

        this.auths = auths;
        if (callback != null) {
            callback.callback(null);
        }
    }
}
