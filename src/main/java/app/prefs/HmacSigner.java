/*
 * Computes HMAC signatures with the JCA Mac class. init must succeed before sign, which otherwise
 * throws IllegalStateException.
 */
package app.prefs;

import javax.crypto.Mac;

/**
 * The class of Hmac signer.
 *
 */
public class HmacSigner implements Provider2 {
  public Mac mac;

  public void init(byte[] key, String algorithm) throws java.security.NoSuchAlgorithmException, java.security.InvalidKeyException {
    Mac m = Mac.getInstance(algorithm);
    m.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
    // Assigned only after init succeeds, so a failed init leaves any earlier Mac in place.
    mac = m;
  }

  public byte[] sign(byte[] data) {
    if (mac == null) {
      throw new IllegalStateException("Must call init() before using");
    }

    return mac.doFinal(data);
  }
}
