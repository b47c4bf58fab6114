package net.jalvovia.util;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * HTTP URL utility functions such as URL encoding, parsing and matching.
 */
public final class UrlUtils {

    /** The pattern an e-mail address must match; compiled on first use by its callers. */
    public static Pattern emailPattern;

    public UrlUtils() {
        throw new AssertionError(); // utility class
    }


    /*
     * URL processing.
     */

    public static Pattern urlPattern;

    /** One name=value pair of a query string. */
    public static final Pattern QUERY_PATTERN = Pattern.compile("([^&=]+)(?:=([^&]*))?");

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(UrlUtils.class.getName());

    /**
     * Characters kept as-is in a path, indexed by code point; a space marks a character that
     * is not kept as-is.
     */
    public static final char[] pathSafe = "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     ".toCharArray();

    /** Form-encoded safe chars and their safe representation. */
    public static final char[] formSafe = "                                +                                                                                                                                                                                                                               ".toCharArray();

    /** Query-encoded safe chars and their safe representation. */
    public static final char[] querySafe = "                                 !  $ &'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     ".toCharArray();

    /**
     * Encodes the given URL path.
     *
     * @param path the path portion of a URL.
     * @return the encoded path.
     * @throws UnsupportedEncodingException
     */
    public static String encodePath(final String path)
            throws UnsupportedEncodingException {
        // The result grows past the input length when characters are escaped, so this capacity is
        // only a starting size.
        final StringBuilder encoded = new StringBuilder(path.length());

        // The index advances one char at a time; an escaped supplementary code point also skips
        // its low surrogate.
        for (int i = 0; i < path.length(); i++) {

            // Get the next Java character as a code point:
            int c = path.codePointAt(i);

            // "Unsafe" character (character should be escaped):
            if (c >= pathSafe.length || pathSafe[c] == ' ') {

                // Special "Form safe" character:
                if (c < pathSafe.length && formSafe[c] != ' ') {
                    // Only a space maps to something other than itself here: it becomes '+'.
                    encoded.append(formSafe[c]);
                } else {
                    // Escape each UTF-8 byte of the character as '%' followed by two hex digits:
                    for (byte b : new String(Character.toChars(c)).getBytes("UTF-8")) {
                        encoded.append('%');
                        encoded.append(String.format("%02x", b & 0xFF)); // EFFIC: toUpperCase?!?!!
                    }
                    i += Character.charCount(c) - 1;
                }

           // "Safe" character (mapped to itself):
            } else {
                // charAt, not the code point, is appended, so a supplementary character is copied
                // one surrogate at a time.
                encoded.append(path.charAt(i));
            }
        }
        return encoded.toString();
    }

    /**
     * Encodes the part of the given URL before its query separator; the rest is kept as-is.
     *
     * @param params URL string, possibly with a query.
     * @return the encoded string.
     * @throws UnsupportedEncodingException
     */
    public static String encodeQuery(final String params)
            throws UnsupportedEncodingException {
        // Unlike encodePath, a space is not turned into '+' here; it is escaped as "%20".
        final StringBuilder encoded = new StringBuilder(
                params.length());

        // Only escape up to the query separator (?):
        int qIndex = params.indexOf('?');
        // With no '?' the whole string is encoded.
        if (qIndex < 0) {
            qIndex = params.length();

        }
        // Characters from the '?' onward are never escaped.
        for (int i = 0; i < qIndex; i++) {

            // Get the next Java character as a code point:
            int c = params.codePointAt(i);

            // "Safe" character (character represented by itself):
            if (c < querySafe.length && querySafe[c] != ' ') {
                encoded.append(params.charAt(i));

                // "Unsafe" character (map to website-safe representation):
            } else {
                // Escape the character as '%' followed by its hex code point:
                encoded.append('%');
                // Lowercase, unpadded hex of the code point, as in encodePath.
                encoded.append(Integer.toHexString(c));
            }
        }
        if (qIndex < params.length()) {
            // The query, including its '?', is appended unchanged.
            encoded.append(params.substring(qIndex));
        }
        return encoded.toString();
    }

    public static String getDomainSuffix(String domain) {
        String hostName = domain;

        // Find last "."
        int suffixDelim = hostName.lastIndexOf('.');

        // Check for "com.au"-style TLD (len -3):
        if (suffixDelim > 0 && (suffixDelim == hostName.length() - 3)) {
            // A two-letter final label pulls one more label into the suffix.
            suffixDelim = hostName.lastIndexOf('.', suffixDelim - 1);
        }
        if (suffixDelim > 0) {
            // Search starts before the current dot, so one more label is included; if none is
            // found the whole host is kept.
            suffixDelim = hostName.lastIndexOf('.', suffixDelim - 1);
            if (suffixDelim != -1) {
                hostName = hostName.substring(suffixDelim + 1);
            }
        }
        return hostName;
    }

    /**
     * Returns the parent URL of the given URL.  This is based on the path information
     * of the given URL - cannot refer to a page at this URL.
     *
     * @param url URL for which a parent is desired.
     * @return Parent URL.
     * @throws MalformedURLException
     */
    public static URL getParentUrl(final URL url)
            throws MalformedURLException, WrappedException {
        String filePart = url.getFile();
        String fileTrunc = null;

        // Look for last "/' (exclude trailing slash).
        if (filePart.length() >= 1) {
            // A single trailing slash is skipped so "/a/b/" has the parent "/a/", the same as
            // "/a/b".
            int lastSlash = filePart.length() - 1;
            if (filePart.charAt(lastSlash) == '/') {
                lastSlash--;
            }
            if (lastSlash >= 0) {
                lastSlash = filePart.lastIndexOf('/', lastSlash);
            }
            // The parent path keeps its trailing slash: "/a/b/c" gives "/a/b/".
            if (lastSlash >= 0 && lastSlash < filePart.length()) {
                fileTrunc = filePart.substring(0, lastSlash + 1);
            }
        }
        if (fileTrunc == null) {
            // Thrown for an empty file part and for a path with no slash before its last segment.
            throw new WrappedException("No parent found: " + url);
        }
        // Resolved against the original URL, so protocol, host and port are kept while query and
        // fragment are dropped.
        return new URL(url, fileTrunc);
    }

    /**
     * Returns the file portion of the given URL, or the given string if it is not a valid URL.
     *
     * @param url String URL whose "file part" is desired.
     * @return the file part.
     */
    public static String getUrlFile(final String url) {
        String returnValue;
        try {
            returnValue = new URL(url).getFile();
        } catch (MalformedURLException ex) {
            returnValue = url;
        }
        return returnValue;
    }

    /**
     * Checks whether the host portion of the given URL matches the given domain.
     *
     * @param url    the URL to be checked.
     * @param domain the domain whose host portion is a candidate match.
     * @return true if the host portion of the given URL matches the given domain, else false.
     */
    public static boolean matchesDomain(final String url, final String domain) {
        boolean returnValue = false;
        try {
            final URL u = new URL(url);
            returnValue = hostMatchesDomain(u, domain);
        } catch (MalformedURLException ex) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Checks whether the host portion of the given URL matches the given domain.
     *
     * @param url    the URL to be checked.
     * @param domain the domain whose host portion is a candidate match.
     * @return true if the host portion of the given URL matches the given domain, else false.
     */
    public static boolean hostMatchesDomain(final URL url, final String domain) {
        boolean returnValue = false;
        try {
            // The domain must be a full URL, not a bare host name; only its suffix from
            // getDomainSuffix is compared.
            final String domainHost = getDomainSuffix(new URL(domain).getHost());
            // Case-sensitive; the host must equal the suffix or end with it after a dot.
            final String host = url.getHost();
            returnValue = host.equals(domainHost) || host.endsWith("." + domainHost);
        } catch (MalformedURLException ex) {
            returnValue = false; // bad URLs don't match.
        }
        return returnValue;
    }

    /**
     * Checks whether the host (or an alias) and port of one URL match those of another.
     *
     * @param url1    the URL to be checked.
     * @param aliases host aliases.
     * @param url2    the URL whose host and port are to be matched.
     * @return true if the hostname or alias of the given URL matches the given URL.
     */
    public static boolean matchesHosts(final String url1, final List<HostPattern> aliases,
            final String url2) {
        return matchesUrls(url1, aliases, url2, false);
    }

    /**
     * Checks if a URL matches the origin-style version of another.
     * 
     * For example: host and port match (ignore protocol, which may
     * have been specified as wildcard via patterns).
     * 
     * @param url1
     * @param aliases
     * @param url2
     * @param ignorePort if true, port does not have to match (port is ignored).
     * @return
     */
    public static boolean matchesUrls(final String url1, final List<HostPattern> aliases,
            final String url2, final boolean ignorePort) {
        boolean bReturn = false;

        try {
            // about:blank cannot be parsed as a URL, so it is matched explicitly before parsing.
            if (url1.equals("about:blank") && url2.equals("about:blank")) {
                bReturn = true;

            } else {
                final URL one = new URL(url1);
                final URL two = new URL(url2);
    
                // Get host authority information (hostname + port):
                Integer port2 = null;
                
                if (!ignorePort) {
                    port2= two.getPort() == -1 ? two.getDefaultPort() : two.getPort();
                }
                bReturn = matchesHostAndPort(one, aliases, two.getHost(), port2);
            }

        } catch (MalformedURLException ex) {
            logger.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Checks whether the file portion of one URL matches the file portion of another.
     *
     * @param url1       the base URL whose file portion is checked to match the start of the
     *                   second URL.
     * @param aliases
     * @param url2       the URL whose file portion is checked to start with the file portion
     *                   of the first URL.
     * @param ignoreCase if true, case is ignored when checking whether the start of the
     *                   second URL file portion matches the first.
     * @return true if the given URL matches the base URL, else false.
     */
    public static boolean matchesUrlPaths(final String url1,
            final List<HostPattern> aliases, final String url2,
            final boolean ignoreCase) {
        boolean bReturn;
        try {
            final URL one = new URL(url1);
            final URL two = new URL(url2);
            bReturn = matchesUrlPrefix(one, aliases, two, ignoreCase);

        } catch (MalformedURLException ex) {
            // Unparseable about: and javascript: URLs and an empty url2 are expected, so no
            // warning is logged for them.
            if (url2.length() > 0 && (!url2.startsWith("about:") && !url2.startsWith("javascript:"))) {
                logger.warn("Invalid url: base=" + url1 + " url=" + url2);
            }
            bReturn = false; // bad URLs don't match.
        }
        return bReturn;
    }

    /**
     * Checks whether the base URL is a prefix of the given URL; the hosts (or an alias)
     * must match as well.
     *
     * @param base       the base URL whose file portion is checked to match the start of the
     *                   second URL.
     * @param aliases
     * @param url        the URL whose file portion is checked to start with the file portion
     *                   of the first URL.
     * @param ignoreCase if true, case is ignored when checking whether the start of the
     *                   second URL file portion matches the first.
     * @return true if the given URL matches the given eligible URL, else false.
     */
    public static boolean matchesUrlPrefix(URL base, final List<HostPattern> aliases,
            final URL url, final boolean ignoreCase) {
        boolean bReturn = false;

        // If the base URL does not end with a slash, use its parent URL.
        if (base.getFile().length() > 1 && !base.getFile().endsWith("/")) {
            try {
                base = getParentUrl(base);
            } catch (Exception ex) {
                // On failure the unchanged base is used, so its file name stays part of the
                // prefix.
                logger.warn("Unable to normalize base URL: " + base);
            }
        }

        // regionMatches returns false when url's file is shorter than base's, so a shorter path
        // never matches.
        if (matchesProtocol(base, aliases, url) &&
                base.getFile().regionMatches(ignoreCase, 0, url.getFile(), 0, base.getFile().length())) {

            // Paths match if hosts do:
            if (base.getHost().equalsIgnoreCase(url.getHost())) {
                // Equal hosts match whatever the ports are; ports are only compared when the hosts
                // differ.
                bReturn = true;
            } else {
                bReturn = matchesHostAndPort(base, aliases, url.getHost(),
                        url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            }
        }
        return bReturn;
    }

    /**
     * Checks whether a URL matches another without full canonicalization -- just
     * simply compares the entire URL after chopping trailing slash if one exists.
     *
     * @param url1       a String URL.
     * @param url2       another String URL.
     * @return true if the given URL strings match, else false.
     */
    public static boolean matchesUrlSimple(final String url1, final String url2) {
        return matchesUrlAliases(url1, null, url2);
    }

    /**
     * Checks whether a URL matches another, ignoring case and a trailing slash.
     *
     * @param url1       a String URL.
     * @param aliases
     * @param url2       another String URL.
     * @return true if the given URL strings match, else false.
     */
    public static boolean matchesUrlAliases(final String url1,
            final List<HostPattern> aliases, final String url2) {
        return matchesUrlParts(url1, aliases, url2, true, true, false);
    }

    /**
     * Checks whether a URL matches another.
     *
     * @param fullUrlSpecA a URL to be matched.
     * @param aliases -- list of aliases for host
     * @param fullUrlSpecB a URL to be matched against the first.
     * @param compareWholeString
     *                   if true, case is ignored when comparing the file portions of the URLs.
     * @param removeSlash
     *                   if true, a trailing slash is ignored for comparison purposes.
     * @param pathOnly   only testing path part of url (ignore everything else, including query) 
     * @return true if the given URL strings match, else false.
     */
    public static boolean matchesUrlParts(final String fullUrlSpecA,
            final List<HostPattern> aliases, final String fullUrlSpecB,
            final boolean compareWholeString, final boolean removeSlash,
            final boolean pathOnly) {

        boolean bReturn = false;
        boolean useSimpleStringMatch = false;
        String url1 = fullUrlSpecA;
        String url2 = fullUrlSpecB;
        try {
            // If not about:, use URL parts to compare elements:
            if (fullUrlSpecA.startsWith("about:") || fullUrlSpecB.startsWith("about:")) {
                // Note: about:none matches other strings!!!
                bReturn = fullUrlSpecA.equals(fullUrlSpecB);

            } else {
                // Strip trailing slash if requested:
                if (removeSlash) {
                    url1 = stripTrailingSlash(fullUrlSpecA);
                    url2 = stripTrailingSlash(fullUrlSpecB);

                } else {
                    url1 = fullUrlSpecA.trim();
                    url2 = fullUrlSpecB.trim();
                }
                final URL a = new URL(url1);
                final URL b = new URL(url2);


                // check protocol first:
                boolean matched = matchesProtocol(a, aliases, b);
                if (matched) {
                    // An absent port becomes the protocol default before comparing.
                    int port = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
                    matched = matchesHostAndPort(a, aliases, b.getHost(), port);
                }

                if (matched) {
                    final String fileA = pathOnly ? a.getPath() : a.getFile();
                    final String fileB = pathOnly ? b.getPath() : b.getFile();
                    // The first argument of regionMatches is ignoreCase, so compareWholeString
                    // true means a case-insensitive compare. Comparing max(length) characters
                    // fails whenever the lengths differ, so this is a full-length equality test.
                    bReturn = fileA.regionMatches(compareWholeString, 0, fileB, 0,
                            Math.max(fileA.length(), fileB.length()));
                }
            }

        } catch (MalformedURLException ex) {
            // url1 and url2 already hold the trimmed or slash-stripped values here.
            logger.warn(
                    "Error parsing URL(s), using simple compare: url1=" +
                    url1 + " url2=" + url2);
            useSimpleStringMatch = true;
        }

        if (useSimpleStringMatch) {
            // URL parsing error: could be pseudo protocol (javascript or data?)
            bReturn = url1.equalsIgnoreCase(url2);
        }
        return bReturn;
    }

    /**
     * Checks whether the host and possible port of a given URL (or alias URL) matches the
     * specified host and port.
     *
     * @param urlSpec    A URL to be matched.
     * @param aliases
     * @param host       Host name to be matched.
     * @param port       Port value to be matched (-1 means the URL's default port, null
     *                   ignores the port).
     * @return true if the given URL matches the given host/port.
     */
    public static boolean matchesHostPort(final String urlSpec,
            final List<HostPattern> aliases, final String host, final Integer port) {
        boolean bReturn = false;
        try {
            final URL u = new URL(urlSpec);
            bReturn = matchesHostAndPort(u, aliases, host, port);

        } catch (MalformedURLException ex) {
            logger.warn("Bad URL, no match: url=" + urlSpec + " host=" + host + ":" + port);
            bReturn = false; // bad URLs don't match.
        }
        return bReturn;
    }

    /**
     * Checks whether the host and possible port of a given URL (or alias URL) matches the
     * specified host and port.
     *
     * @param pattern
     * @param aliases
     * @param host       Host name to be matched.
     * @param port       Port value to be matched (-1 means the URL's default port, null
     *                   ignores the port).
     * @return true if the given URL matches the given host/port.
     */
    public static boolean matchesHostAndPort(final URL pattern,
            final List<HostPattern> aliases, final String host, final Integer port) {
        boolean bReturn = false;

        // With a null port only the host is compared, and aliases are tried only for the host.
        if (port != null) { // null means the port is ignored
            final int p = pattern.getPort() == -1 ? pattern.getDefaultPort() : pattern.getPort();
            // -1 means "use the pattern's default port", so a caller can pass -1 for the default
            // port.
            final int pp = port == -1 ? pattern.getDefaultPort() : port;
            boolean match = false;

            // test patterns (port pattern can be null to mean just match host)
            if (aliases != null && !aliases.isEmpty()) {
                for (HostPattern alias : aliases) {
                    // An alias matches when its host pattern matches and either its port pattern
                    // matches pp, or it has no port pattern and the ports are equal.
                    if (alias.hostPattern.matcher(host).matches()
                            && ((alias.portPattern == null && p == pp)
                            || (alias.portPattern != null && alias.portPattern.matcher(
                            Integer.toString(pp)).matches()))) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) {
                return true;

            } else if (p != pp) {
                // Different ports with no matching alias always fail, whatever the host.
                return false;
            }
        }
        // The host is compared without case; aliases are checked only when it differs.
        bReturn = pattern.getHost().equalsIgnoreCase(host);
        if (!bReturn && aliases != null && !aliases.isEmpty()) {
            for (HostPattern p : aliases) {
                // This second alias check tests only the host, because ports were already checked
                // above or are being ignored.
                if (p.hostPattern.matcher(host).matches()) {
                    logger.trace("Matched alias: " + p);
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }

    /**
     * A scheme alias counts only when its host pattern also matches the other URL's host. Aliases
     * without a scheme pattern never change the result.
     */
    public static boolean matchesProtocol(final URL pattern,
            final List<HostPattern> aliases, URL match) {
        boolean match2 = pattern.getProtocol().equalsIgnoreCase(match.getProtocol());
        if (match2) {
            return true;
        } else if (aliases != null) {
            for (HostPattern p : aliases) {
                if (p.schemePattern != null
                        && p.schemePattern.matcher(match.getProtocol()).matches()) {

                    // every time scheme matches, host must match as well, even if
                    // wildcard.
                    if (p.hostPattern.matcher(match.getHost()).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a normalized form of the given URL. Normalizing a URL involves adding a "/" path
     * if the URL has an empty path.
     *
     * @param url the URL to be normalized
     * @return the normalized URL
     * @throws MalformedURLException
     */
    public static URL normalizeUrl(final String url)
            throws MalformedURLException {
        URL returnUrl = new URL(url);
        // Only an empty path is replaced by "/"; a query in the URL is dropped by this resolution.
        if (returnUrl.getPath().length() == 0) {
            returnUrl = new URL(returnUrl, "/");
        }
        return returnUrl;
    }

    /**
     * Parses the given query parameter string into a map.
     *
     * @param params the query parameters as an escaped URL query string.
     * @return a Map of parameter names to their lists of values (decoded).
     * @throws UnsupportedEncodingException
     */
    public static Map<String, List<String>> parseQuery(final String params)
            throws UnsupportedEncodingException {
        final Map<String, List<String>> paramMap = new LinkedHashMap<String, List<String>>();
        // An empty input gives one entry with key "" and a null value.
        final String[] paramValues = params.split("&");
        for (String p : paramValues) {
            String key;
            final int equals = p.indexOf("=");
            // A key is decoded only when it is followed by '='. A part with no '=', or one
            // starting with '=', is kept raw as the whole part, so "=x" gives the key "=x".
            if (equals > 0) {
                key = URLDecoder.decode(p.substring(0, equals), "UTF-8");
            } else {
                key = p;
            }
            if (!paramMap.containsKey(key)) {
                paramMap.put(key, new LinkedList<String>());
            }
            final String value;
            // A missing or empty value is stored as null, so "a" and "a=" both add null.
            if (equals > 0 && p.length() > equals + 1) {
                value = URLDecoder.decode(p.substring(equals + 1), "UTF-8");
            } else {
                value = null;
            }
            // Repeated keys collect every value in order of appearance.
            paramMap.get(key).add(value);
        }
        return paramMap;
    }

    /**
     * <p>
     * Trims the given URL and removes a trailing slash, if it has one:
     * "/site/someone/" => "/site/someone"
     * "/site/someone/page.html" => "/site/someone/page.html"
     */
    public static String stripTrailingSlash(final String url) {
        // The string is trimmed before the check, and only one slash is removed: "a//" gives "a/".
        String returnValue = url.trim(); // strip spaces

        if (returnValue.endsWith("/")) {
            returnValue = returnValue.substring(0, returnValue.length() - 1);
        }
        return returnValue;
    }
}
