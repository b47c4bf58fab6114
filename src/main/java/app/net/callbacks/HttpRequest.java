package app.net.callbacks;

import net.jalvovia.util.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An encapsulation of an HTTP request.
 */
public class HttpRequest extends HttpMessage implements Cloneable {
    /**
     * Request Line
     */
    public RequestLine requestLine;
    /**
     * Set once the header block has been read in full, so later calls skip straight to the body.
     */
    public boolean headersComplete = false;

    public HttpRequest() {}

    @Override
    public HttpMessage duplicate() {
        return (HttpRequest)super.duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (HttpRequest)super.duplicate();
    }


    public void initRequestLine(String method, String url) {
        this.requestLine = new RequestLine(method, url, "HTTP/1.1");
    }

    /**
     * Can be called repeatedly as data arrives. Each stage (request line, headers, body) is
     * resumed from where the last call stopped. Returns true only when the parse state reports the
     * body complete.
     */
    public boolean addIncrementalData(InputStream toRead,
                                         ParseState parseState,
                                         Logger logger, ProgressListener progressListener) throws ParseException, IOException {
        // The inherited chunked flag is reused here to mean the start line has been read; it does
        // not refer to chunked transfer encoding.
        if (!chunked) {
            chunked = readStartLine(toRead, ASCII_CHARSET);
            if (chunked) {
                parseRequestLine(startLine);
                // Cleared so the start line buffer is empty for the next message read with this
                // object.
                startLine="";
                if (logger.isDebugEnabled())
                    logger.debug("HttpRequest.addIncrementalData: Request Line: " + requestLine);
            }
            else return false;
        }
        if (!headersComplete) {
            headersComplete = readHeaders(toRead);
            if (!headersComplete) return false;
            else if (logger.isDebugEnabled()) {
                logger.debug("url: {}", requestLine.path);
                logger.debug("addIncrementalData: Headers complete: " + getHeaders());
            }
        }
        // Allow the superclass to read the body and fill the parse state
        readBodyIncremental(toRead, parseState, logger, progressListener);
        // expectContinue is a Boolean, so this unboxing throws NullPointerException if it is still
        // null when the body completes.
        if (parseState.complete && parseState.expectContinue) {
            // Replace the transfer encoding by the length of the body that was read
            headers.removeHeader(Headers.HeaderName.TRANSFER_ENCODING);
            if (logger.isDebugEnabled())
                logger.debug("HttpRequest.addIncrementalData: 'Removed the Transfer-Encoding header'");
            // Once the whole body is buffered, the request is described by its byte count instead
            // of Transfer-Encoding. For example, 512 bytes read gives "Content-Length: 512".
            headers.setHeader(Headers.HeaderName.CONTENT_LENGTH, Integer.toString(parseState.bytesRead));
        }
        return parseState.complete;

    }

    public String toString() {
        return requestLine + super.toString();
    }

    /** The host the request is for (Host header or absolute URL), without port. */
    public String getHost() {
        return net.jalvovia.util.HttpHelper.getHostFromRequest(this);
    }

    public String getPath() {
        return requestLine.path;
    }

    public String getHeaders() {
        return formatHeaders(false);
    }

    /**
     * Formats request headers using either a full-url style of HTTP header or a reduced header style. The
     * request line is rebuilt on each call.
     *
     * @param fullUrl flag indicating if a full URL should be inserted instead of a relative path
     * @return String representing the full set of headers with optionally expanding the URL
     */
    public String formatHeaders(boolean fullUrl) {
        // Update the request line
        return requestLine.buildLine(fullUrl) + headers.toString() + "\r\n";
    }


    public String toRequestString() {
        RequestLine requestPart = requestLine;

        // An absolute request line already holds the full URL, so the full-URL header format is
        // used as is.
        if (requestPart.absolute) return formatHeaders(true);

        final StringBuilder rval = new StringBuilder();
        final Headers headerPart = this.headers;
        String p = requestPart.path;
        rval.append(requestPart.method + " ");
        if (p.startsWith("/")) {
            String hostname = "http://" + headerPart.getFirstValue(Headers.HeaderName.HOST);
            rval.append(hostname);
        }
        rval.append(p + " " + requestPart.version + "\r\n");

        // Headers (with trailing empty line)
        rval.append(headerPart.toString() + "\r\n");
        return rval.toString();
    }


    public RequestLine getRequestLine() {
        return requestLine;
    }

    /**
     * Returns true once the blank line ending the header block has been seen, and false if more
     * data is needed.
     */
    public boolean readHeaders(InputStream stream) throws IOException, ParseException {
        //  Handle the special case of a GET request whose complete header block is already
        //  available in the stream.
        String method = requestLine.method;
        // Fast path, taken only when no headers have been read yet and the method is GET: if the
        // bytes already available end the block, they are parsed in one go.
        if (headers==null && method.equals("GET")) {
            int len = stream.available();
            boolean minimum = (len>=4);
            int readCount = 0;
            if (minimum) {
                // mark/reset only work on streams that support marking, such as
                // BufferedInputStream; reset rewinds to the start of the available bytes.
                stream.mark(len);
                stream.skip(len-4);
                int b;
                for (int i = 0;i<4;i++) {
                    b = stream.read();
                    // Counts LF bytes in the last four, resetting on any byte other than CR or LF.
                    // Exactly two means the data ends in a blank line, for example "\r\n\r\n"
                    // gives 2.
                    if (b==10) readCount++;
                    else if (b!=13) readCount=0;       // There must be the correct number of CR/LF and at the end
                                                       // not intermingled with text other than the CR/LF characters.
                }
                stream.reset();
            }

            if (minimum && readCount==2) {
                byte[] buffer = new byte[len];
                stream.read(buffer);
                String headerString = new String(buffer,ASCII_CHARSET);
                headers = new Headers();

                int offset = 0;

                // parseAt returns the next offset, or a negative value to stop; the loop ends at
                // the end of the string or on a negative offset.
                while (offset<headerString.length() && offset>=0) {
                   offset = headers.parseAt(headerString,offset);
                }

                return true;
            }
        }
        // Falls back to line-by-line reading, which keeps any partial line in lineBuffer between
        // calls.
        if (headers==null) headers = new Headers();
        boolean rval = headers.readHeaderBlock(stream,ASCII_CHARSET,lineBuffer);

        return rval;
    }


    public void parseRequestLine(String line) throws ParseException {
        this.requestLine = new RequestLine(line);
    }

    public HttpRequest(String requestLine, String url) {
        super();
        initRequestLine(requestLine, url);
    }

    public HttpRequest(String requestLine, String url, String[] headers) throws ParseException {
        super();
        initRequestLine(requestLine, url);
        if (headers == null) {
            this.headers = new Headers();
        } else {
            this.headers = new Headers(headers);
        }
    }

    public HttpRequest(String method, String url, String contentType, byte[] content)
            throws ParseException {
        super(contentType, content);
        initRequestLine(method, url);
    }

    /**
     * Initializes an HttpRequest object by reading it from a stream.
     *
     * @param stream InputStream containing the request
     * @throws IOException If thrown by the stream
     * @throws ParseException If the request is malformed
     */
    public HttpRequest(InputStream stream) throws IOException, ParseException {
        super();
        String reqLine = new String(StreamUtils.readLine(stream), ASCII_CHARSET);
        parseRequestLine(reqLine);
        this.headers = new Headers(stream, ASCII_CHARSET);
        readBody(stream);
    }


    /**
     * Expects the request line and the header text separated by the first CRLF. Input without any
     * CRLF makes tmp[1] throw ArrayIndexOutOfBoundsException.
     */
    public HttpRequest(String requestString) throws ParseException {
        super();
        String[] tmp = requestString.split("\r\n", 2);
        parseRequestLine(tmp[0]);
        parseHeaders(tmp[1], ASCII_CHARSET);
    }

    /**
     * The path is space-encoded and made relative for the request line. fullUrl keeps the text
     * exactly as it was given.
     */
    public static class RequestLine {
        // Request Part
        public static final Pattern REQUEST_LINE_PATTERN = Pattern.compile("([^\\s]+) (.+) (HTTP/\\d\\.\\d)[\\r\\n]*");
        public final String method;
        public final String path;
        public final String version;
        // Cache for the most recently generated value.
        public String cachedLine = null;
        public boolean absolute = false;
        public String fullUrl = null;

        public RequestLine(String method, String path, String version) {
            this.method = method;
            this.fullUrl = path;
            // A space after the first character is query-encoded so the line stays three tokens;
            // if encoding fails the path is kept as it is.
            if (path.indexOf(' ') > 0) {
                try {
                    String encodedPath = UrlUtils.encodeQuery(path);
                    path = encodedPath;
                } catch (UnsupportedEncodingException e) {
                    // Keep the path as it is
                }
            }
            // Any target not starting with "/" is treated as absolute, and only its file part is
            // stored in path.
            if (!path.startsWith("/")) {
                this.path = UrlUtils.getUrlFile(path);
                absolute = true;
            } else {
                this.path = path;
                absolute = false;
            }
            this.version = version;
        }

        public String getMethod() {
            return method;
        }

        /**
         * Rebuilt on every call from fullUrl. A URL with an empty file part becomes "/" unless the
         * full URL is asked for. Text that is not a URL, such as a plain path, is used verbatim.
         */
        public synchronized String buildLine(boolean fullUrl) {
            try {
                URL url = new URL(this.fullUrl);
                if (url.getFile().isEmpty() && !fullUrl) {
                    this.cachedLine = method + " / " + version + "\r\n";
                }
                else {
                    this.cachedLine = method + " " + (fullUrl ? this.fullUrl : url.getFile()) + " " + version + "\r\n";
                }
            } catch (MalformedURLException mue) {
                this.cachedLine = method + " " + this.fullUrl + " " + version + "\r\n";
            }
            return this.cachedLine;
        }

        public synchronized String toString() {
            return buildLine(false);
        }


        /**
         * Creates a Request Line from an incoming text stream (in the correct format)
         *
         * @param requestLineString correct size full text string for input
         */
        public RequestLine(String requestLineString) throws ParseException {
            Matcher m = REQUEST_LINE_PATTERN.matcher(requestLineString);
            if (!m.matches()) {
                throw new ParseException("Unable to parse request line: " + requestLineString, 0);
            }
            // Tracks which group was being read, so the ParseException offset names the failing
            // field (1 method, 2 path, 3 version).
            int errorOffset = 1;
            try {
                this.method = m.group(1);
                errorOffset = 2;
                String uriPath = m.group(2);
                this.fullUrl = uriPath;
                if (uriPath.indexOf(' ') > 0) {
                    try {
                        String encodedPath = UrlUtils.encodeQuery(uriPath);
                        uriPath = encodedPath;
                    } catch (UnsupportedEncodingException e) {
                        // Keep the path as it is
                    }
                }
                if(!uriPath.startsWith("/")){
                    this.path = UrlUtils.getUrlFile(uriPath);
                    absolute = true;
                } else {
                    this.path = uriPath;
                    absolute = false;
                }
                errorOffset = 3;
                this.version = m.group(3);
            } catch (Exception e) {
                throw new ParseException("Unable to parse request line: " + requestLineString, errorOffset);
            }
            if (method == null || path == null || version == null) {
                throw new ParseException(
                        "Unable to parse request line: " + requestLineString,
                        0);
            }
        }
    }

}
