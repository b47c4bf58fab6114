/*
 * Stores HTTP header fields, parses them from text, byte streams or line readers, and writes them
 * back out as CRLF-terminated lines or as a flat map. Well-known names keep their values in an
 * array indexed by HeaderName ordinal, and any other name goes into a map keyed by its lower-cased
 * name. String lookups check the map first and then the array. Every parser goes through parseAt,
 * which reads one "name: value" line, stores the value through addRawHeader, adds the characters
 * it consumed to offset, and returns -1 at the blank line that ends the block. Each name holds a
 * list, so repeated headers pile up rather than replace one another.
 */
package app.net.callbacks;

import app.io.LineReader;
import app.util.FormatHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP header lines of a message. Well-known headers are kept by {@link HeaderName}, all
 * others by their lower-cased name.
 */
public class Headers implements Cloneable, Serializable
{
    /*
     * Headers that have no HeaderName, keyed by lower-cased name.
     */
    public Map<String, List<String>> extraHeaders;
    /**
     * Running count of characters consumed by parseAt across all calls, including the CRLF of the
     * blank terminating line; it is never reset here.
     */
    public int offset;
    /**
     * One slot per HeaderName ordinal, each either null or a List<String> of that header's values
     * in insertion order.
     */
    public Object headerValues[];

    private static final String EOL = "\r\n";


    /** The US-ASCII charset */
    public static final Charset ASCII_CHARSET =
                                              Charset.forName("US-ASCII");

    /**
     * Canonical spellings used when writing headers out; lookups go through the precomputed
     * lower-case form so matching ignores case only if the caller lower-cases first.
     */
    public static enum HeaderName
    {
        // @formatter:off
        HOST("Host"),
        SERVER("Server"),
        DATE("Date"),
        REFERER("Referer"),
        CACHE_CONTROL("Cache-Control"),
        MOBO_MAXAGE("X-mobo-maxage"),
        CONTENT_TYPE("Content-Type"),
        CONTENT_ENCODING("Content-Encoding"),
        CONTENT_LENGTH("Content-Length"),
        ACCEPT("Accept"),
        ACCEPT_CHARSET("Accept-Charset"),
        ACCEPT_ENCODING("Accept-Encoding"),
        ACCEPT_LANGUAGE("Accept-Language"),
        ACCEPT_RANGES("Accept-Ranges"),
        EXPIRES("Expires"),
        MOBO_EXPIRES("X-mobo-expires"), 
        ETAG("ETag"),
        LAST_MODIFIED("Last-Modified"),
        USER_AGENT("User-Agent"),
        COOKIE("Cookie"),
        SET_COOKIE("Set-Cookie"),
        TRANSFER_ENCODING("Transfer-Encoding"), 
        CONNECTION("Connection"),
        KEEP_ALIVE("Keep-Alive"),
        PROXY_AUTHENTICATE("Proxy-Authenticate"),
        PROXY_AUTHORIZATION("Proxy-Authorization"),
        TE("TE"),
        TRANSLATE("Translate"),
        WWW_AUTHENTICATE("WWW-Authenticate"),
        AUTHORIZATION("Authorization"),
        X_OFFICE_VERSION("X-Office-Version"),
        TRAILERS("Trailers"),
        UPGRADE("Upgrade"),
        VARY("Vary"),
        CONTENT_LOCATION("Content-Location"),
        IF_MODIFIED_SINCE("If-Modified-Since"),
        IF_NONE_MATCH("If-None-Match"),
        LOCATION("Location"),
        CONTENT_DISPOSITION("Content-Disposition"),
        MOBO_REQUEST_URL("X-mobo-request-url"),
        X_CONTENT_TYPE_OPTIONS("x-content-type-options"),
        MOBO_REQUEST_METHOD("X-mobo-request-method"),
        MOBO_RESPONSE_BODY_LAST_MODIFIED("X-mobo-response-last_modified"),
        DNT("DNT"), // do not track
        MOBO_FSE_GETDOCUMENT_LOOKUP_KEY("X-mobo-fse-getdoc-lookup-key"),
        MOBO_FSE_GETDOCUMENT_URL("X-mobo-fse-getdoc-url"),
        MOBO_CLIENT_VERSION("X-mobo-client-version"),
        MOBO_HASHCODE("X-mobo-hashcode"),
        PROXY_CONNECTION("Proxy-Connection"),
        MOBO_PROXY_VALIDATE("X-mobo-proxy"),
        MOBO_NO_STORE("X-mobo-no-store"),
        MOBO_IS_SSL("X-mobo-is-ssl"),
        MOBO_PROXY_TYPE("X-mobo-proxy-type"),
        MOBO_PROXY_AUTHORIZATION("X-mobo-proxy-authorization"),
        ORIGINAL_CONTENT_LENGTH("x-original-content-length"),
        MOBO_CLIENT_NO_ALIAS("X-mobo-no-alias"),
        MOBO_CAPTIVE_CHECK("X-mobo-captive-check"),
        CHROME_PROXY("chrome-proxy"),
        MOBO_AUTH("X-mobo-auth");

        // @formatter:on

        public final String headerName;
        public final String lowerName;
        /**
         * Hash of lowerName, cached so findByName can reject most entries with an int compare
         * before calling equals.
         */
        public final int hash;


        private HeaderName(String headerName)
        {
            this.headerName = headerName;
            this.lowerName = headerName.toLowerCase();
            this.hash = lowerName.hashCode();
        }

        /**
         * Linear scan over all constants; the argument must already be lower case, since it is
         * compared with lowerName, and unknown names return null.
         */
        public static HeaderName findByName(String name)
        {
            final int hash = name.hashCode();
            final HeaderName values[] = HeaderName.values();

            for (int i = 0, n = values.length; i < n; i++)
            {
                final HeaderName value = values[i];
                if (hash == value.hash && name.equals(value.lowerName))
                    return value;
            }
            return null;
        }


        @Override
        public String toString()
        {
            return headerName;
        }
    }

    public Headers()
    {
        headerValues = new Object[HeaderName.values().length];
        extraHeaders = new HashMap<String, List<String>>();
    }

    /**
     * Parses a single header line ending with CRLF.
     * 
     * @return true if a header was parsed
     */
    public boolean parseLine(String line)
        throws ParseException
    {
        // parseAt returns -1 for the blank terminator and otherwise a position after the line, so
        // this is false only at the block end; a line without a colon throws instead.
        return parseAt(line, 0) > 0;
    }

    /**
     * Reads and parses header lines until a line that is not a header is found. Returns true if
     * that line was the empty line ending the header block.
     */
    public boolean readHeaderBlock(final InputStream in,
                                   final Charset charset,
                                   ByteArrayOutputStream buffer) throws ParseException, IOException
    {
        // Stays null while lines parse as headers; set once to FALSE on end of stream or TRUE on
        // the blank line, after which the loop returns.
        Boolean done = null;
        int b;

        while (true)
        {
            b = in.read();
            if (b < 0)
            {
                // A partial line already in the buffer is not parsed at end of stream; its bytes
                // remain in the caller's buffer.
                done = Boolean.FALSE;
            }
            else
            {
                buffer.write(b);

                if (b != '\n')
                    continue;
            }

            if (done == null)
            {

                // The whole buffered line, CRLF included, is decoded at once so parseAt can find
                // its EOL.
                String line = new String(buffer.toByteArray(), charset);
                if (parseAt(line, 0) > 0)
                {
                    // Only a parsed line clears the buffer, so the line that ends the block stays
                    // in it for the caller to inspect.
                    buffer.reset();
                    continue;
                }
                else
                {
                    // Two bytes means the buffer held just CR LF, the empty separator line, which
                    // is the only case reported as a complete block.
                    if (buffer.size() == "\r\n".length())
                    {
                        done = Boolean.TRUE;
                    }
                    else
                        done = Boolean.FALSE;
                }
            }

            return done;
        }
    }

    @Override public Object clone()
    {
        try
        {
            // The copy gets its own value lists, so changing it leaves this one as it is
            final Headers copy = (Headers) super.clone();
            // Cloning the array alone would share the lists, so each non-null list is copied into
            // a new LinkedList below.
            copy.headerValues = headerValues.clone();
            for (int i = 0; i < headerValues.length; i++)
                if (headerValues[i] != null)
                    copy.headerValues[i] = new LinkedList<String>((List<String>) headerValues[i]);
            copy.extraHeaders = new HashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : extraHeaders.entrySet())
                copy.extraHeaders.put(entry.getKey(), new LinkedList<String>(entry.getValue()));
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public void addHeader(HeaderName headerName, String value)
    {
        // The slot list is created lazily on the first add, so a header with no values stays null
        // rather than an empty list.
        List<String> list = (List<String>) headerValues[headerName.ordinal()];
        if (list == null)
        {
            list = new LinkedList<String>();
            headerValues[headerName.ordinal()] = list;
        }

        list.add(value);
    }

    public void addRawHeader(String headerName, String value)
    {
        // Lower-casing first lets findValues and putValues treat "HOST" and "host" as the same
        // header.
        headerName = headerName.toLowerCase();
        List<String> list = findValues(headerName);
        if (list == null)
        {
            list = new LinkedList<String>();
            putValues(headerName, list);
        }

        list.add(value);
    }

    public StringBuilder appendHeader(final StringBuilder builder,
                                      final String headerName,
                                      final List<String> valueList)
    {
        // Each value becomes its own "Name: value" line; for example ["a", "b"] under Accept gives
        // "Accept: a\r\nAccept: b\r\n".
        builder.append(headerName);
        builder.append(": ");

        for (final Iterator<String> iter = valueList.iterator(); iter.hasNext();)
        {
            final String value = iter.next();
            builder.append(value);

            if (iter.hasNext())
            {
                // add the next line header
                FormatHelper.appendAll(builder, EOL, headerName, ": ");
            }
        }
        builder.append(EOL);

        return builder;
    }

    /**
     * Joins values on one line with ", ", so ["gzip", "br"] becomes "gzip, br"; nothing is
     * appended for an empty list.
     */
    public StringBuilder appendValues(final StringBuilder builder,
                                      final List<String> valueList)
    {
        for (final Iterator<String> iter = valueList.iterator(); iter.hasNext();)
        {
            final String value = iter.next();
            builder.append(value);
            if (iter.hasNext())
            {
                builder.append(", ");
            }
        }
        return builder;
    }

    public Headers copy()
    {
        return (Headers) clone();
    }

    /**
     * Returns whole header lines including the name and trailing CRLF, not just the value, as
     * built by appendHeader.
     */
    public String getHeaderValue(HeaderName headerName)
    {
        List<String> list = (List<String>) headerValues[headerName.ordinal()];
        if (list == null)
            return null;

        StringBuilder builder = new StringBuilder();
        appendHeader(builder, headerName.headerName, list);
        return builder.toString();
    }

    /**
     * Keys for well-known headers use their canonical spelling, while extra headers keep their
     * lower-cased key; multiple values are joined with ", ".
     */
    public Map<String, String> asMap()
    {
        final Map<String, String> result = new HashMap<String, String>();
        for (HeaderName headerName : HeaderName.values())
        {
            final List<String> valueSet = getValues(headerName);
            if (valueSet != null && valueSet.size() != 0)
            {
                final String headerValue = headerName.headerName;

                final StringBuilder builder = new StringBuilder();
                appendValues(builder, valueSet);
                
                result.put(headerValue, builder.toString());
            }
        }

        for (Map.Entry<String, List<String>> entry : extraHeaders.entrySet())
        {
            final String headerValue = entry.getKey();

            final StringBuilder builder = new StringBuilder();
            appendValues(builder, entry.getValue());
            result.put(headerValue, builder.toString());
        }

        return result;
    }

    public String getFirstValue(HeaderName headerName)
    {
        List<String> list = (List<String>) headerValues[headerName.ordinal()];
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * The name is lower-cased and the extra map is searched before the well-known slots.
     */
    public String getFirstValueByName(String headerName)
    {
        final List<String> valuesSet = getValuesByName(headerName);
        if (valuesSet != null && valuesSet.size() > 0)
        {
            return valuesSet.get(0);
        }
        return null;

    }

    public List<String> getValues(HeaderName headerName)
    {
        return (List<String>) headerValues[headerName.ordinal()];
    }

    public List<String> getValuesByName(String headerName)
    {
        return findValues(headerName.toLowerCase());
    }

    /**
     * Expects an already lower-cased name; the map is tried first, so a name present in both
     * places returns the map's list.
     */
    public List<String> findValues(String lowerName)
    {

        List<String> result;

        // custom headers are put here
        result = extraHeaders.get(lowerName);
        if (result != null)
        {
            return result;

        }

        // fall back to HeaderName
        HeaderName headerName = HeaderName.findByName(lowerName);
        if (headerName != null)
        {
            result = (List<String>) headerValues[headerName.ordinal()];
            if (result != null)
            {
                return result;
            }
        }

        return null;

    }

    /**
     * Parses the header line starting at pos. Returns the position after the line, or -1 at the
     * empty line ending the header block.
     */
    public int parseAt(String line, int pos)
        throws ParseException
    {
        // The colon is only accepted if it falls after pos and before this line's CRLF; a colon on
        // a later line means the current line has none.
        int delimiter = line.indexOf(":", pos);

        if (delimiter == -1 || delimiter <= pos || delimiter > line.indexOf(EOL, pos))
        {
            // Only an empty line, with CRLF at pos, is accepted as the end of the block; any other
            // line without a colon throws ParseException at pos.
            if (line.regionMatches(false, pos, EOL, 0, EOL.length()))
            {
                offset += EOL.length();
                return -1;
            }
            else
            {
                throw new ParseException(FormatHelper.concat("No colon delimiter found: ", line), pos);
            }
        }

        // This local shadows the field and accumulates the line's length: the key part here, then
        // the rest below.
        int offset = delimiter - pos;
        String key = line.substring(pos, delimiter);

        key = key.trim();

        pos = delimiter + 1;
        int eolIdx = line.indexOf(EOL, pos);

        if (eolIdx == -1 || eolIdx < pos)
            throw new ParseException(FormatHelper.concat("EOL not found: ", line), pos);

        // Worked through for "Host: a\r\n" at pos 0, the colon is at 4, so the count starts at 4;
        // then pos is 5 and EOL is at 7, adding (7-5)+2+1=5, for 9, the full line length.
        offset += ((eolIdx - pos) + EOL.length()) + 1;

        // empty values are skipped
        if (eolIdx > pos)
        {
            // trim leading whitespace
            while (line.charAt(pos) == ' ')
            {
                // Stops at the CR at the latest, because eolIdx > pos guarantees a CR lies ahead;
                // an all-space value ends up stored as an empty string.
                pos++;
            }

            String val = line.substring(pos, eolIdx);
            val = val.trim();

            // What if multiple entries of the same header?
            addRawHeader(key, val);
        }

        this.offset += offset;

        // Points at the first character of the next line, which lets the String constructor loop
        // through a whole block.
        return eolIdx + EOL.length();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Output order is enum declaration order for well-known headers, then the extra map's own
        // iteration order.
        for (HeaderName headerName : HeaderName.values())
        {
            final List<String> valueSet = getValues(headerName);
            if (valueSet != null && valueSet.size() != 0)
            {
                appendHeader(builder, headerName.headerName, valueSet);
            }
        }

        for (Map.Entry<String, List<String>> entry : extraHeaders.entrySet())
        {
            appendHeader(builder, entry.getKey(), entry.getValue());
        }

        return builder.toString();
    }

    public void removeHeader(HeaderName headerName)
    {
        // Only clears the array slot; a value stored under the same name in extraHeaders is
        // untouched.
        headerValues[headerName.ordinal()] = null;
    }

    /**
     * Removes all values of the given header.
     * 
     * @param header
     *            the header name
     * @param internString
     *            if true the name is lower cased first
     */
    public void removeByName(String header, boolean internString)
    {
        if (internString)
        {
            header = header.toLowerCase();
        }

        // With internString false the name must already be lower case to match a well-known
        // header; otherwise it is removed from the extra map as given.
        final HeaderName headerName = HeaderName.findByName(header);
        if (headerName != null)
        {
            headerValues[headerName.ordinal()] = null;
        }
        else
        {
            extraHeaders.remove(header);
        }
    }

    /**
     * Removes all headers which have the same prefix.
     */
    public void removeByPrefix(String prefix, boolean toLower)
    {
        // Both the enum names and the extra map keys are compared in lower case, so an upper-case
        // prefix with toLower false matches nothing.
        if (toLower) prefix = prefix.toLowerCase(Locale.ENGLISH);
        HeaderName[] values = HeaderName.values();
        for (int i = 0, n = values.length; i < n; i++)
        {
            HeaderName value = values[i];
            if (value.lowerName.startsWith(prefix))
            {
                headerValues[value.ordinal()] = null;
            }
        }

        // Removal goes through the iterator so the key set can shrink while it is being walked.
        final Iterator<String> iterator = extraHeaders.keySet().iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().startsWith(prefix))
            {
                iterator.remove();
            }
        }
    }

    public void setHeader(HeaderName headerName, String value)
    {
        // A null value is ignored and leaves any existing values in place; any other value
        // replaces the whole list with a single entry.
        if (value == null)
            return;

        List<String> list = new LinkedList<String>();
        list.add(value);

        headerValues[headerName.ordinal()] = list;
    }

    public void setRawHeader(String headerName, String value)
    {
        if (value == null)
            return;

        List<String> list = new LinkedList<String>();
        list.add(value);

        // The name is passed as given; putValues lower-cases it only when storing it in the extra
        // map.
        putValues(headerName, list);
    }

    public void putValues(String headerName, List<String> valuesSet)
    {
        // Replaces rather than appends, and the caller's list is stored directly as the header's
        // value list.
        final HeaderName hn = HeaderName.findByName(headerName);
        if (hn != null)
        {
            headerValues[hn.ordinal()] = valuesSet;
        }
        else
        {
            extraHeaders.put(headerName.toLowerCase(), valuesSet);
        }
    }

    public Headers(String headers)
        throws ParseException
    {
        this();

        int pos = 0;
        // Stops after the blank line, when parseAt returns -1, or at the end of the string, so any
        // body after the headers is left unread.
        while (pos < headers.length() && pos >= 0)
        {
            pos = parseAt(headers, pos);
        }
    }

    public Headers(String[] headers)
        throws ParseException
    {
        this();

        for (int i = 0; i < headers.length; i++)
        {
            String oneHeader = headers[i];
            // parseAt needs a CRLF to find the value's end, so one is added; an empty entry then
            // becomes a bare CRLF and is skipped without stopping the loop.
            if (!oneHeader.endsWith(EOL))
                oneHeader = FormatHelper.concat(oneHeader, EOL);

            // Returns false at a blank entry but the loop continues; a malformed entry throws and
            // aborts construction.
            this.parseLine(oneHeader);
        }
    }

    public Headers(InputStream in, Charset charset)
        throws IOException, ParseException
    {
        this();
        while (true)
        {
            // A null result ends reading with whatever headers have been collected so far.
            byte[] buf = StreamUtils.readLine(in);
            if (buf == null)
            {
                break;
            }

            String line = new String(buf, charset);
            // Stops at the blank terminating line; a non-header line throws ParseException from
            // parseAt instead.
            if (parseAt(line, 0) <= 0)
                break;
        }
    }

    public Headers(LineReader reader)
        throws ParseException
    {
        this();
        while (true)
        {
            if (!reader.hasNext())
                break;

            String nextLine = reader.nextLine();
            // CRLF is appended so parseAt can find the line end; an empty line then parses as the
            // block terminator and ends the loop.
            if (parseLine(nextLine + EOL) == false)
                break;
        }
    }

}
