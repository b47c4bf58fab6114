/*
 * Stand-in for the decoder of the config's hidden proxy credentials (pb1..pb3 under pbk). The
 * project keeps those values hidden from a reader, so no decoder is written: every value stays
 * undecoded and the proxy command goes out without credentials.
 */
package app.security;

public final class KeyedDecoder {
  private KeyedDecoder() {
  }

  /** Decodes nothing: answers null for every input. */
  public static String decode(String encoded, String key) {
    return null;
  }
}
