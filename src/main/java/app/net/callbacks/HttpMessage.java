/*
 * Holds the common state of an HTTP request or response, and reads, decodes and writes its body. A
 * message is read in steps: readStartLine collects the first line byte by byte into lineBuffer,
 * parseHeaders builds the Headers, and then either readBody takes the whole body at once or
 * readBodyIncremental is called repeatedly with a ParseState that carries progress between calls.
 * Incremental reads gather bytes in pendingBody, and getBytes2 moves them into body when no
 * complete body has been set. The Content-Type charset found by charsetOf turns the body into text
 * and back. Multipart messages keep parts instead of body and are written by writeParts.
 */
package app.net.callbacks;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers.HeaderName;
import app.prefs.Diagnostics;
import app.util.FormatHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalvovia.util.HttpHelper;
import org.slf4j.Logger;

/**
 * Base class of an HTTP request or response: a header block followed by a flat body or a series
 * of body parts separated by {@link MultipartBody#boundary}.
 */
public abstract class HttpMessage implements Cloneable, Serializable
{
    public final static Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(HttpMessage.class.getName());

    public static final Charset ASCII_CHARSET = Headers.ASCII_CHARSET;

    /**
     * Charset used when the headers name no charset, or name one that is unknown or ambiguous; set
     * once by the static block below.
     */
    public static Charset FALLBACK_CHARSET;

    static
    {
        Charset fallbackCharset;
        try
        {
            // ISO-8859-1 maps each byte to one character, so any body can be decoded; the nested
            // catches step down to ASCII and then the platform default if it cannot be loaded.
            fallbackCharset = Charset.forName("ISO-8859-1");
        }
        catch (Exception ex)
        {
            try
            {
                fallbackCharset = HttpMessage.ASCII_CHARSET;
            }
            catch (Exception ex2)
            {
                fallbackCharset = Charset.defaultCharset();
            }
        }

        FALLBACK_CHARSET = fallbackCharset;
    }

    /**
     * Complete body bytes, null until a body is read or set; the flat-body methods assert that
     * parts is null, and writeParts asserts that body is null.
     */
    public byte[] body;
    
    /** Also used to buffer a line until the body can be read */
    public ByteArrayOutputStream pendingBody;

    /**
     * Byte length of the last start line read by readStartLine, including its line terminator.
     */
    public int sgLen;

    public MultipartBody parts = null;
    
    public boolean chunked = false;
    
    public String startLine = "";
    
    /**
     * Kept between readStartLine calls, so a line that arrives over several reads is assembled in
     * pieces.
     */
    public ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    
    public boolean lineComplete = false;

    public Headers headers;

    public HttpMessage()
    {
        headers = new Headers();
    }

    /**
     * Finds the charset named in the Content-Type header.
     * @param headers
     * @return the Charset identified in the headers or a default charset
     */
    public static Charset charsetOf(final Headers headers)
    {
        // Gathers every non-empty charset value from all Content-Type values, so that ambiguity
        // can be detected below.
        final Collection<String> charsets = new LinkedList<String>();
        // Case-insensitive, starts at a word boundary and stops at ';' or whitespace: for
        // "text/html; charset=UTF-8" the group is "UTF-8".
        final Pattern pattern = Pattern.compile("(?i)\\bcharset=([^;\\s]*)");
        final List<String> headerValues =
                                        headers.getValues(HeaderName.CONTENT_TYPE);
        if (headerValues != null)
            for (final String headerValue : headerValues)
            {
                final Matcher m = pattern.matcher(headerValue);
                if (m.find())
                {
                    for (int i = 1; i <= m.groupCount(); i++)
                    {
                        final String g = m.group(i);
                        if (g != null && g.length() > 0)
                            charsets.add(g);
                    }
                }
            }

        // if there are multiple charsets named, including just repeating the
        // same charset multiple times, it's too confusing to choose
        if (charsets.size() == 1)
        {
            try
            {
                final String firstName = charsets.iterator().next();
                // Charset.forName throws for an unknown or illegal name; the catch drops to the
                // fallback instead of failing the caller.
                return Charset.forName(firstName);
            }
            catch (RuntimeException ex)
            {
            }
        }

        return FALLBACK_CHARSET;
    }
    
    public static boolean isChunkedHeaders(Headers headers)
    {
        // Substring match, so a value such as "gzip, chunked" also counts as chunked.
        String transferEncoding =
                                headers.getHeaderValue(HeaderName.TRANSFER_ENCODING);

        return transferEncoding != null &&
            transferEncoding.contains("chunked");
    }
    
    public HttpMessage duplicate()
    {
        final HttpMessage result;
        try
        {
            // Object.clone makes a shallow copy: the copy shares headers, body, the buffers and
            // parts with this message, so changing one of those objects affects both.
            result = (HttpMessage) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError();
        }
        return result;
    }
    public byte[] getBody()
    {
        return body;
    }

    public byte[] getBytes2()
    {
        Diagnostics.assertTrue(parts == null);
        // Settles the body lazily: with nothing buffered it becomes an empty array, otherwise the
        // bytes gathered by readBodyIncremental move into body and the buffer is released, so
        // later calls return the same array.
        if (body == null)
        {
            if(pendingBody == null)
            {
                body = new byte[0];
            }
            else
            {
                body = pendingBody.toByteArray();
                pendingBody = null;
            }
        }
        return body;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return duplicate();
    }

    public String getBodyString()
    {
        Diagnostics.assertTrue(parts == null);
        if (body == null)
        {
            return null;
        }
        final Charset charset = charsetOf(headers);
        // Decodes at most the first 5 MiB (5,242,880 bytes), so a larger body yields only its
        // leading text.
        int length = Math.min(body.length, 5 * 1024 * 1024) ;
        return new String(body, 0, length, charset);
    }
    public boolean isChunked(){
        return isChunkedHeaders(headers);
    }

    /**
     * Attempts to set the body with a stream of bytes from the Content-Length header.
     * 
     * @param inputStream
     *            body input stream
     * @throws IOException
     */
    public void readBody(final InputStream inputStream) throws IOException
    {
        Diagnostics.assertTrue(parts == null);

        // -1 stays when the header is missing, which sends control to the branch below that reads
        // until end of stream.
        int contentLength = -1;
        try
        {
            contentLength = HttpHelper.getContentLength(headers);
        }
        catch (WrappedException e)
        {
            // Body does not have a Content-Length header
        }

        // Status codes that never carry a body, and GET, HEAD and DELETE requests, force a length
        // of zero whatever the header says.
        if(this instanceof HttpResponse)
        {
            if(isNoBodyStatus(((HttpResponse)this).statusLine.statusCode))
            {
                contentLength = 0;
            }
        }
        else if (this instanceof HttpRequest)
        {
            String method = ((HttpRequest)this).requestLine.method;
            boolean isGetOrHead = method.equals("GET") || method.equals("HEAD") || method.equals("DELETE");
            if(isGetOrHead)
                contentLength = 0;
        }
        
        if (contentLength == 0)
            return;
        else if (contentLength > 0)
        {
            final byte[] chunk = new byte[8192];
            // Reads in 8 KiB blocks and never asks for more than the bytes still owed, so bytes of
            // a following message stay in the stream; the buffer starts no larger than one block.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
            int n = 0;
            int bytesRead = 0;
            while (n != -1 && bytesRead < contentLength)
            {
                n = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - bytesRead));
                if (n != -1)
                {
                    buffer.write(chunk, 0, n);
                    bytesRead += n;
                }
            }
            // An error is raised only when the stream yields nothing at all; otherwise body holds
            // the bytes received.
            if (bytesRead == 0)
            {
                LOGGER.warn("setBody - reading InputStream - expected={}, read={}", contentLength, bytesRead);
                throw new IOException(FormatHelper.concatInt("No data received but contentLength=", contentLength));
            }
            this.body = buffer.toByteArray();
        }
        else
        {
            // With no length, everything up to end of stream becomes the body, read one byte at a
            // time.
            int b = 0;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while ((b = inputStream.read()) != -1)
            {
                buf.write(b);
            }
            this.body = buf.toByteArray();
        }
    }

    /**
     * Method assigns the body string, assuming {@link Headers} has been updated with its headers.
     */
    public void setBodyString(String value)
    {
        Diagnostics.assertTrue(parts == null);
        // When Content-Type names no single charset, the text is encoded as FALLBACK_CHARSET.
        body = value.getBytes(charsetOf(headers));
    }
    public void setBodyBytes(byte[] value)
    {
        Diagnostics.assertTrue(parts == null);
        this.body = value;
    }

    /**
     * Reads as much body as the stream offers and records progress in ps, so the call can be
     * repeated until ps.complete is set. A null ps.expectContinue marks the first call, and
     * afterwards it holds whether the body is chunked. Bytes go to pendingBody; for a chunked body
     * only chunk data is kept, and size lines and line breaks are dropped. ps.keepAlive ends false
     * once the stream has run out or a non-chunked read has finished.
     */
    public ParseState readBodyIncremental(InputStream is, ParseState ps,Logger logger, ProgressListener listener) throws IOException
    {
        Diagnostics.assertTrue(parts == null);
        ps.keepAlive = true;
        if (ps.expectContinue == null)
        {
            // -2 means there is no Content-Length, and the non-chunked loop then reads until end
            // of stream.
            ps.contentLength = -2;
            try
            {
                ps.contentLength = HttpHelper.getContentLength(headers);
            }
            catch (WrappedException ex)
            {
                // The no-body status codes are checked only when the header is missing; a response
                // that has the header keeps its stated length.
                if (this instanceof HttpResponse && isNoBodyStatus(((HttpResponse) this).statusLine.statusCode))
                    ps.contentLength = 0;
            }
            
            listener.isCancelled();
            if(this instanceof HttpRequest)
            {
                HttpRequest request = (HttpRequest)this;
                HttpRequest.RequestLine rl = request.requestLine;
                String method;
                // Only GET and HEAD are forced to zero here, and a missing request line or method
                // is tolerated.
                if(rl != null && (method =rl.method) != null && (method.equals("GET") || method.equals("HEAD")))
                {
                    ps.contentLength = 0;
                }
            }
            ps.expectContinue = this.isChunked();
            if (ps.pendingData == null)
            {
                ps.pendingData = new StringBuilder();
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(FormatHelper.newBuilder("setBodyIncremental - Content-Length: ").append(ps.contentLength).append(" isChunked: ").append(ps.expectContinue).toString());
            }
            // With nothing to read and no chunking, the message completes on the first call
            // without creating pendingBody.
            if (ps.contentLength == 0 && !ps.expectContinue)
            {
                if(logger.isDebugEnabled())
                    logger.debug("setBodyIncremental - No body expected ");
                ps.complete = true;
                return ps;
            }
        }

        int lim = 0;
        if (this.pendingBody == null)
        {
            this.pendingBody = new ByteArrayOutputStream();
        }
        else
        {
            // lim counts bytes already buffered by earlier calls, so the length check below covers
            // the whole body and not just this call.
            lim = this.pendingBody.size();
        }
        if (!ps.expectContinue)
        {
            // grab any more that might be coming in
            listener.isCancelled();
            int b = 0;
            // Reads byte by byte until the stated length is reached or the stream ends; with -2
            // only end of stream stops it.
            while (ps.contentLength == -2 || lim < ps.contentLength)
            {
                b = is.read();
                if (b == -1) break;
                pendingBody.write(b);
                lim++;
            }
            ps.keepAlive = false;

            // No length and no bytes: complete, with body left unset.
            if (ps.contentLength <= 0 && lim == 0)
            {
                ps.complete = true;
                if (logger.isDebugEnabled())
                    logger.debug("setBodyIncremental - request complete: ContentLen() <= 0 &&  buf.size() == 0");
                pendingBody = null;
                return ps;
            }
            // Example: Content-Length 10, with 4 bytes from an earlier call and 6 now, gives lim
            // 10, so the buffer becomes body.
            if (ps.contentLength == lim)
            {
                ps.complete = true;

                if (logger.isDebugEnabled())
                    logger.debug("setBodyIncremental - request complete: getContentLen() == buf.size()");
                body = pendingBody.toByteArray();
                pendingBody = null;
                return ps;
            }
            // Fewer bytes than stated arrived, or there was no length; the bytes stay in
            // pendingBody, where getBytes2 can collect them.
            if(logger.isDebugEnabled())
                logger.debug("setBodyIncremental - not-chunked waiting for more body...");
            return ps;
        }
        // Each pass reads a chunk size line if one is needed and then that chunk's data; the loop
        // repeats until the stream ends or the body completes.
        do
        {
            // -1 means the next bytes are a hex size line.
            if (ps.chunkRemaining == -1)
            {
                logger.debug("Need chunk length");
                boolean chunked = true;
                int b = 0;
                while (chunked && (b = is.read()) != -1)
                {
                    // While ps.chunked is true, the CR and LF left after the previous chunk's data
                    // are skipped; the first other byte starts the size text.
                    if (!ps.chunked || (b != '\n' && b != '\r'))
                    {
                        ps.chunked = false;

                        if (b != '\r')
                        {
                            ps.pendingData.append((char) b);
                        }
                        else
                        {
                            // A CR ends the size line; its LF is consumed later by the data loop
                            // through bytesExpected.
                            chunked = false;
                            ps.chunked = true;
                            ps.bytesExpected = 0;

                            // A CR with no size text before it ends the body.
                            if (ps.pendingData.length() == 0)
                            {
                                ps.complete = true;
                                if (logger.isDebugEnabled())
                                    logger.debug("setBodyIncremental - request complete: Chunked found closing chunk");
                                break;
                            }
                            String hexLen = ps.pendingData.toString().toUpperCase().trim();
                            ps.pendingData.setLength(0);
                            int n = 0;
                            try
                            {
                                // Example: "1A" parses to 26; text that does not parse is logged
                                // and the size stays 0.
                                n = Integer.parseInt(hexLen, 16);
                            }
                            catch (NumberFormatException ex)
                            {
                                logger.error("Error parsing chunk header: " + hexLen, ex);
                            }
                            if (logger.isDebugEnabled())
                                logger.debug("Chunk length=" + n);
                            ps.chunkRemaining = n;
                            ps.bodyOffset = 0;
                        }
                    }
                }

                // End of stream while waiting for a size line stops the outer loop through
                // keepAlive.
                if (b == -1)
                {
                    ps.keepAlive = false;
                }
                
            }
            // Returns when the body is finished, the input has run out, or the size line is still
            // incomplete; pendingData keeps any partial size text for the next call.
            if (ps.complete || !ps.keepAlive || ps.chunkRemaining == -1)
            {
                logger.debug("Read body complete");
                return ps;
            }
            int dataConsumed = 0;
            boolean keepReading = true;
            int b = 0;
            while (keepReading && (b = is.read()) != -1)
            {
                // bytesExpected lets exactly one CR or LF be skipped before the data, which
                // swallows the LF after the size line's CR.
                if (ps.chunked && ps.bytesExpected < 1 && (b == '\n' || b == '\r'))
                {
                    ps.bytesExpected++;
                    // A size of zero completes the body on that LF; the empty line after it is not
                    // read here.
                    if (ps.bytesExpected >= 1 && ps.chunkRemaining == 0)
                    {
                        ps.complete = true;
                        logger.debug("setBodyIncremental - request complete: Chunked found chunk length = 0");
                        break;
                    }
                }
                else
                {
                    ps.chunked = false;
                    pendingBody.write(b);
                    ps.bodyOffset++;
                    dataConsumed++;
                    // Example: for "5", CRLF, "hello", CRLF, the fifth data byte ends the chunk;
                    // headerLength counts chunks read, bytesRead totals their sizes, and
                    // chunkRemaining returns to -1 so the next pass reads a size line.
                    if (ps.bodyOffset == ps.chunkRemaining)
                    {
                        logger.debug("Done reading chunk {}, chunkLength={}", ps.headerLength, ps.chunkRemaining);
                        ps.headerLength++;
                        ps.bytesRead += ps.chunkRemaining;
                        ps.chunked = true;
                        ps.chunkRemaining = -1;
                        keepReading = false;
                    }
                }
            }
            // End of stream ends the do-while, and data read so far stays in pendingBody for a
            // later call.
            if (b == -1)
            {
                ps.keepAlive = false;
                logger.debug("Read EOF: last={} consumed={}", dataConsumed, b);
            }
        }
        while (ps.keepAlive);

        // In chunked mode body is never assigned here; the decoded data stays in pendingBody, and
        // getBytes2 moves it into body.
        return ps;
    }

    public void parseHeaders(final String encodedHeaders, Charset charset) throws ParseException
    {
        // A null header text yields an empty header set rather than an error.
        if (encodedHeaders == null)
        {
            headers = new Headers();
        }
        else
        {
            headers = new Headers(encodedHeaders);
        }
    }

    /**
     * Reads the start line into {@link #startLine}.
     * 
     * @param in
     * @param charset
     * @return true if a complete line was read, false if the end of the stream was reached first
     * @throws ParseException
     * @throws IOException
     */
    public boolean readStartLine(final InputStream in, final Charset charset) throws ParseException, IOException
    {
        Boolean done = null;
        int b;
        while (true)
        {
            b = in.read();
            if (b < 0)
            {
                // End of stream keeps the partial line in lineBuffer, so a later call continues
                // it.
                done = Boolean.FALSE;
                break;
            }
            // Every byte, including CR and LF, is kept, so startLine ends with its line
            // terminator.
            lineBuffer.write(b);
            if (b == '\n')
                break;

        }

        if (done == null)
        {
            if (b == '\n')
            {
                byte[] bytes = lineBuffer.toByteArray();
                String line = new String(bytes, charset);
                startLine = line;
                // sgLen is a byte count, which can differ from the string length for multi-byte
                // charsets.
                sgLen = lineBuffer.size();
                done = Boolean.TRUE;
                lineBuffer.reset();
            }
            else
            {
                done = Boolean.FALSE;
            }

        }
        return done;

    }

    public void writeParts(final OutputStream out) throws IOException
    {
        // Multipart messages carry their content only in parts, so body must be null.
        Diagnostics.assertTrue(body == null);
        final MultipartBody parts = this.parts;
        // Each part is written as its header text in UTF-8, then its content stream copied in 4
        // KiB blocks until it reports end, then CRLF; the boundary string follows the last part.
        for (MultipartBody.Part part : parts.parts)
        {
            final byte[] bytes = part.header.getBytes("UTF-8");
            out.write(bytes);
            final byte[] buffer = new byte[4096];
            final int length = buffer.length;
            for (int n = part.content.read(buffer, 0, length); n != -1; n = part.content.read(buffer, 0, length))
                out.write(buffer, 0, n);
            final byte boundary[] = "\r\n".getBytes("UTF-8");
            out.write(boundary);
            // Flushing after each part sends it out before the next part's stream is read.
            out.flush();
        }
        final byte boundary[] = parts.boundary.getBytes("UTF-8");
        out.write(boundary);
        out.flush();
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(headers.toString());
        // The CRLF after the header text separates the headers from the body text, which
        // getBodyString decodes.
        buf.append("\r\n");
        if (body != null)
        {
            buf.append(getBodyString());
        }
        return buf.toString();
    }
    /**
     * Builds a message from raw header text and a body array; setBodyBytes stores the array
     * reference as given.
     */
    public HttpMessage(String encodedHeaders, byte[] body) throws ParseException
    {
        parseHeaders(encodedHeaders, ASCII_CHARSET);
        setBodyBytes(body);
    }

    public static boolean isNoBodyStatus(int statusCode) 
    {
        // True for 1xx informational codes, 204 and 304: for example 101 and 304 give true, and
        // 200 gives false.
        return statusCode == 204 || statusCode == 304 || (statusCode >= 100 && statusCode < 200);
    }    
}
