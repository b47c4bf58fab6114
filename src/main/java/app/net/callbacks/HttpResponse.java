package app.net.callbacks;

import app.cache.error.WrappedException;
import app.io.LineReader;
import app.net.callbacks.status.StatusCodes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An encapsulation of an HTTP Response.
 *
 * Limitations: Does not support multiple spaces between tokens in the status
 * line, even though such it is valid.
 *
 *
 */
public class HttpResponse extends HttpMessage {
    /**
     * Status Line
     */
    public StatusLine statusLine;

    public ParseState parseState;
    public boolean expectBody = true;
    public HttpRequest request;

    public HttpResponse() {}

    /**
     * Initializes an HttpResponse object with a status code and reason phrase.
     * The content type and content are not used.
     *
     * @param request Corresponding request
     * @param statusCode The HTTP status code of the response
     * @param reasonPhrase The reason phrase string associated with the status code
     * @param contentType not used
     * @param content not used
     * @throws ParseException If the status line could not be set
     */
    public HttpResponse(HttpRequest request, int statusCode, String reasonPhrase, String contentType, byte[] content)
            throws ParseException {
        // The body arguments are ignored here; only the status line is set.
        super(null, null);
        // A response to HEAD never reads a body, even when headers announce one.
        this.expectBody = isBodyAllowed(request);
        this.request = request;
        setStatusLine("HTTP/1.1", statusCode, reasonPhrase);
    }

    /**
     * Initializes an HttpResponse object with a status code, reason phrase,
     * content type and content.  If the contentType and content are
     * null then a body will not be added to the reponse.
     *
     * @param statusCode The HTTP status code of the response
     * @param reasonPhrase The reason phrase string associated with the status code
     * @param contentType String containing the content type of the body
     * @param content Byte array containing the body content of the response
     * @throws ParseException If either the status line or headers could not be parsed
     */
    public HttpResponse(int statusCode, String reasonPhrase, String contentType, byte[] content)
            throws ParseException {
        super(contentType, content);
        setStatusLine("HTTP/1.1", statusCode, reasonPhrase);
    }

    /**
     * Sets the status line for this HttpResponse object.
     *
     * If the reason phrase is not set, then the standard reason phrase for the
     * status code is used.
     *
     * @param statusLine The HTTP version of the status line
     * @param statusCode The status code
     * @param reason The reason phrase String
     * @throws ParseException If no reason phrase can be determined
     */
    public void setStatusLine(String statusLine, int statusCode, String reason) throws ParseException {

        // Passing a null reason means the standard phrase for the code is used. Codes without a
        // known phrase cause a ParseException whose offset is the status code.
        if (reason == null) {
            if (statusCode < 0) {
                throw new IllegalArgumentException("Status code may not be negative. sc=" + statusCode);
            }
            // Look up the standard reason phrase for the status code
            try {
                reason = StatusCodes.INSTANCE.getReasonPhrase(statusCode);
            } catch (IllegalArgumentException e) {
                reason = null;
            }

            if (reason == null) {
                throw new ParseException("No reason specified and unable to determine from status code: " + statusCode,statusCode);
            }

        }

        this.statusLine = new StatusLine(statusLine, statusCode, reason);
    }

    @Override public void readBody(InputStream from) throws IOException {
        if (this.expectBody) {
            super.readBody(from);
        }
    }
    
    
    public static boolean isBodyAllowed(HttpRequest request) {
    	boolean answer = true;
    	if (request != null && request.requestLine != null && 
    			request.requestLine.method != null && request.requestLine.method.equals("HEAD")) {
    		answer = false;
    	}
    	return answer;
    }
    
    /**
     * Keeps a single ParseState for this response across calls, creating it the first time.
     * responseCallback is passed on to the ParseState-based overload.
     */
    public synchronized boolean addIncrementalData(InputStream from, Logger logger, ProgressListener progressListener, ResponseCallback responseCallback)
			throws ParseException, IOException {
    	if (this.parseState == null)  {
    		this.parseState = new ParseState();
    		
    	}
    	
    	return ( addIncrementalData(from, this.parseState, logger, progressListener, responseCallback) );
    }

    public final boolean addIncrementalData(InputStream from, ParseState parseState, Logger logger,
            ProgressListener progressListener, ResponseCallback responseCallback)
            throws ParseException, IOException {
        // chunked marks that the status line is done. parseStatusLine sets it too.
        if (!chunked) {
            chunked = readStartLine(from, ASCII_CHARSET);
            if (!chunked) return false;
            parseStatusLine(startLine);
            startLine = "";
            if (logger.isDebugEnabled())
                logger.debug("HttpResponse.addIncrementalData: Request Line: " + statusLine);
        }
        // The inherited lineComplete flag here means the full header block has been read.
        if (!lineComplete) {
            if (this.headers == null) {
                this.headers = new Headers();
            }
            lineComplete = this.headers.readHeaderBlock(from, ASCII_CHARSET, lineBuffer);
            if (!lineComplete) return false;
            if (logger.isDebugEnabled())
                logger.debug("HttpResponse.addIncrementalData: 'Headers Complete' \n ********* Begin Headers *********\n"
                        + formatHeaders() + "\n ********* End Headers *********\n");
        }
        if (lineComplete) {
            if (responseCallback != null) {
                responseCallback.onHeadersComplete(this);
            }
            String contentLength = this.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH);
            if (contentLength != null) {
                try {
                    // A Content-Length that is not a number leaves the previous expected length in
                    // place.
                    parseState.contentLength = Integer.parseInt(contentLength);
                } catch (NumberFormatException e) {
                    // Keep the previous length
                }
            }
        }
        // The body is read only when a progress listener is supplied; with none, the parse state
        // never completes through this call.
        if (progressListener != null) {
            readBodyIncremental(from, parseState, logger, progressListener);
        }
        if (parseState.complete && logger.isDebugEnabled())
            logger.debug("HttpResponse.addIncrementalData: 'Body Complete' ");
        if (parseState.complete && responseCallback != null) {
            responseCallback.onBodyComplete(this, parseState.bytesRead);
        }
        return parseState.complete;
    }
    
	public String toString() {
		return statusLine + super.toString();
	}

    /**
     * Constructs a partial HTTP String of header attributes of the HTTP response object.
     *
     * @return String representation of the status line, headers
     * and an extra CLRF
     */
	public String formatHeaders() {
		try {
			return statusLine.toString() + headers.toString() + "\r\n";
		}
		catch (java.lang.NullPointerException npe) {
			// Returns an empty string until both the status line and the headers exist.
			return "";
		}
    }
	
	/**
	 * Returns true if a complete HTTP Response has been read.
	 * 
	 *  
	 */
	public synchronized boolean isComplete() throws WrappedException {
		// Only the ParseState-based incremental read gives a completion state; other construction
		// paths leave it null.
		if (parseState == null) {
			throw new WrappedException("No response parsing state (use new addIncrementalData method)");
		}
		else if ((request != null) 
			&& (request.requestLine != null)
			&& (request.requestLine.method != null) 
			&& ("CONNECT".equals(request.requestLine.method))
			&& lineComplete
			&& (statusLine.statusCode >= 200) && (statusLine.statusCode < 300)) 
		{
			// For a CONNECT request a 2xx status with complete headers completes the response.
			return true;
		}
		else {
			return parseState.complete;
		}			
	}

    /**
     * Initializes an HttpResponse object by parsing the
     * input string using the specified character set.
     *
     * @param  response String containing the response, using the
     *         specified characters
     * @param  charset  Character set of the response
     * @throws ParseException If the response cannot be parsed for some reason
     */
    public void parseResponse(String response, Charset charset) throws ParseException {
        // Needs at least one CRLF after the status line, otherwise tmp[1] is out of bounds.
        String[] tmp = response.split("\r\n", 2);
        parseStatusLine(tmp[0]);
        parseHeaders(tmp[1], charset);
    }

    public void parseStatusLine(String line) throws ParseException {
        this.statusLine = new StatusLine(line);
        this.chunked = true;
    }

    /**
     * Initializes an HttpResponse object by parsing the input string
     * using the default character set.
     *
     * @param response String containing the response, using the
     *        specified characters
     * @throws ParseException If the response cannot be parsed for some reason
     */
    public HttpResponse(String response) throws ParseException {
        super();
        parseResponse(response, ASCII_CHARSET);
    }

    /**
     * Initializes an HttpResponse object by parsing the input string
     * using the specified character set.
     *
     * @param response String containing the response, using the
     *        specified characters
     * @param charset Character set of the response
     * @throws ParseException If the response cannot be parsed for some reason
     */
    public HttpResponse(String response, Charset charset) throws ParseException {
        super();
        parseResponse(response, charset);
    }

    /**
     * Initializes an HttpResponse object with the content of a file.
     *
     * @param f Must be a valid response, or this object will not be well-formed
     * @throws IOException If the file cannot be read for some reason
     * @throws ParseException If the file is not a valid HTTP response
     */
    public HttpResponse(File f) throws IOException, ParseException {
        super();
        // Only the status line and headers are read from the file; any body that follows is
        // ignored.
        try (InputStream fin = new BufferedInputStream(new FileInputStream(f))) {
            final LineReader lineReader = new LineReader(new InputStreamReader(fin, ASCII_CHARSET));
            parseStatusLine(lineReader.readLine());
            this.headers = new Headers(lineReader);
        }
    }
    
    public HttpResponse(HttpRequest request) {
    	super();
    	this.expectBody = isBodyAllowed(request);
    	this.request = request;
    }

    /**
     * A convenience class for using HTTP status lines. The status line must be
     * in the format (ASCII) "HTTP-VERSION 999 TEXT...".  This is the HTTP Version,
     * followed by a single space, followed by the status code, optionally
     * followed by a single space and text describing the status.
     *
     * This implementation does not allow for multiple spaces between the
     * version and the status code.
     */
    public static class StatusLine implements Serializable {
        // Must be in the format: "HTTP-VERSION 999 TEXT..."
        public static final Pattern STATUS_LINE_PATTERN = Pattern.compile(
                "([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");
        /**
         * Fallback for lines that carry only a version and a code, with no reason phrase.
         */
        public static final Pattern STATUS_LINE_NO_REASON_PATTERN = Pattern.compile(
                "([^\\s]+) ([^\\s]+)[\\r\\n]*");
        public final String httpVersion;
        public final int statusCode;
        public final String reasonPhrase;
        // Cache for the generated value.
        public String cachedLine = null;

        /**
         * Built once and cached, since all the fields it uses are final.
         */
        public synchronized String toString() {
            if (cachedLine == null) {
                cachedLine = httpVersion + " " + statusCode + " " + reasonPhrase + "\r\n";
            }
            return cachedLine;
        }

        public StatusLine(String httpVersion, int statusCode, String reasonPhrase) {
            this.httpVersion = httpVersion;
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase;
        }

        public StatusLine(String statusLine) throws ParseException {
            Matcher m = STATUS_LINE_PATTERN.matcher(statusLine);
            if (!m.matches()) {
                m = STATUS_LINE_NO_REASON_PATTERN.matcher(statusLine);
                if (!m.matches()) {
                    throw new ParseException("Unable to parse status line: " + statusLine, 0);
                }
            }
            int errorOffset = 1;
            String msg;
            try {
                this.httpVersion = m.group(1);
                errorOffset = 2;
                this.statusCode = Integer.parseInt(m.group(2));
                msg = "";
            }
            catch (Exception e) {
                throw new ParseException("Unable to parse status line: " + statusLine, errorOffset);
            }
            try {
                // With the no-reason pattern, group 3 does not exist and the reason stays "".
                msg = m.group(3);
            }
            catch (IndexOutOfBoundsException ihe) {
                // No reason phrase in the line
            }
            this.reasonPhrase = msg;
            // A status code of 0 is rejected as unparsed.
            if (statusCode == 0 ||
                    httpVersion == null ||
                    reasonPhrase == null) {
                throw new ParseException("Unable to parse status line: " + statusLine, 0);
            }
        }

    }
}
