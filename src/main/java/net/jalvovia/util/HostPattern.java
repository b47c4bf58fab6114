package net.jalvovia.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a host pattern, for example: http://* or http://example.com or
 * example.com:8080 or localhost
 */
public class HostPattern {

  /**
   * Groups: 2 is the scheme without "://", 3 is the host up to a '/' or ':', and 5 is the port,
   * which may contain digits or '*'.
   */
  public static final Pattern URL_PATTERN = Pattern.compile("((.*)://)?([^/:]*)(:([\\d*]*))?");

  /**
   * Checks if a string is a valid host name.
   *
   * @param host String to test for hostnameness
   * @return true if host is a valid hostname
   */
  public static boolean isValidHost(String host) {
    // Allows only letters, digits, '_', '.', '-' and '*', and rejects a leading or trailing '.' or
    // '-'.
    return !host.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*")
        && !host.matches("[\\.\\-]+.*")
        && !host.matches(".*[\\.\\-]+");
  }

  public final Pattern schemePattern;
  public final Pattern hostPattern;
  public final Pattern portPattern;

  public HostPattern(String pattern) {
    Pattern schemePattern = null;
    Pattern hostPattern;
    Pattern portPattern = null;
    final Matcher matcher = URL_PATTERN.matcher(pattern);
    if (matcher.matches()) {
      schemePattern = toRegex(matcher.group(2));
      hostPattern = toRegex(matcher.group(3));
      final String scheme = matcher.group(2);
      String port = matcher.group(5);
      // With no explicit port, one is taken from the URL parse, or from the scheme's default port.
      // A "*" scheme, which URL cannot parse, allows 80 or 443.
      if (port == null || port.isEmpty()) {
        port = null;
        try {
          URL url = new URL(pattern);
          int defaultPort = url.getPort();
          if (defaultPort == -1) {
            defaultPort = url.getDefaultPort();
          }
          port = Integer.toString(defaultPort);
        } catch (MalformedURLException mfuEx) {
          // Still null. Check for default types.
          if (scheme != null && scheme.equals("*")) {
            port = "(80|443)";
          }
        }
      }
      portPattern = toRegex(port);
    } else {
      // Input that does not parse as a pattern leaves the scheme and port patterns null, meaning
      // any.
      hostPattern = toRegex(pattern);
    }
    this.schemePattern = schemePattern;
    this.hostPattern = hostPattern;
    this.portPattern = portPattern;
  }

  /**
   * Dots become literal and '*' becomes ".*"; other regex characters pass through unescaped.
   * Matching is case-insensitive.
   */
  public final Pattern toRegex(String bypass) {
    return bypass == null ? null
        : Pattern.compile(bypass.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*"),
            Pattern.CASE_INSENSITIVE);
  }
}
