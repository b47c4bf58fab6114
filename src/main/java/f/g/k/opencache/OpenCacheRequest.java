/*
 * Describes one open-cache request: its start and end times, its URL, its raw header text, the
 * parsed HttpRequest carrying the body, Credentials built from the same headers and body, and its
 * cache option flags. The constructor encodes the URL and parses the headers once; after that the
 * getters only return final fields. logOpen and toString format the request for logs.
 */
package f.g.k.opencache;

import app.account.match.Credentials;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;
import app.prefs.Diagnostics;
import app.prefs.TextUtils2;
import app.util.FormatHelper;
import net.jalvovia.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.slf4j.Logger;

public class OpenCacheRequest {

  public static final Logger logger;

  public final String url;
  public final long startTime;
  public final long endTime;
  public final String headers;
  public final HttpRequest header;
  public final Credentials request;
  public final int flags;

  static {
    logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(OpenCacheRequest.class.getSimpleName());
  }

  public OpenCacheRequest(long startTime, long endTime, String url, String str2, String str3, String headers, byte body[], int cacheOptionFlags) throws ParseException {
    this.startTime = startTime;
    this.endTime = endTime;
    // Only a space after the first character triggers query encoding, so a URL that starts with a
    // space is kept as it is.
    if (url.indexOf(' ') > 0) {
      try {
        url = UrlUtils.encodeQuery(url);
      } catch (UnsupportedEncodingException e) {
        // When encoding fails, the unencoded URL is kept and the failure is logged only at debug
        // level.
        logger.debug("openCacheRequest", e);
      }
    }
    this.url = url;
    if (logger.isDebugEnabled()) {
      Logger logger = OpenCacheRequest.logger;
      logger.trace("openCacheRequest:  "+url);
    }
    this.headers = headers;
    // The raw header text is parsed here; a bad format surfaces as the ParseException the
    // constructor declares.
    this.header = new HttpRequest(this.headers);
    this.header.setBodyBytes(body);
    this.flags = cacheOptionFlags;
    // Credentials are built from the same header text and body, with its first two arguments null;
    // the username and domain printed by logOpen come from this object.
    this.request = new Credentials(null, null, headers, body);
  }

  public int getFlags() {
    return this.flags;
  }

  public long getEndTime() {
    return this.endTime;
  }

  public final Credentials getRequest() {
    return this.request;
  }

  public final String getHeaders() {
    return this.headers;
  }

  public long getStartTime() {
    return this.startTime;
  }

  public final HttpRequest getHeader() {
    return this.header;
  }

  public final String getUrl() {
    return this.url;
  }

  public boolean hasBody() {
    // True only when the body bytes exist and are not empty.
    return (this.header.getBytes2() != null) && (this.header.getBytes2().length > 0);
  }

  public void logOpen() {
    if (!logger.isInfoEnabled()) {
      String url = null;
      if ((Diagnostics.debugEnabled) || (!logger.isInfoEnabled())) {
        url = this.getUrl();
      } else {
        url = "<url>";
      }
      StringBuilder sb = new StringBuilder(url.length() + 120);

      int bodyLength = 0;
      if (this.header.getBytes2() != null)
        bodyLength = this.header.getBytes2().length;
      sb.append("openCache(");
      // The start time is printed as at least eight lowercase hex digits, e.g. 255 becomes
      // "000000ff".
      sb.append(String.format("%08x", this.startTime));
      sb.append(", ");
      sb.append(this.endTime);
      sb.append(", ");
      FormatHelper.append(sb, this.header.requestLine.method, " ", url, ", ");
      sb.append(this.request.username);
      // The marker ", <pwd>" is appended only when the credentials' domain is not empty; no secret
      // value is printed.
      sb.append(this.request.domain.length() > 0 ? ", <pwd>" : "");
      sb.append(", hdrLen=");
      sb.append(this.headers.length());
      sb.append(", bodyLen=");
      sb.append(bodyLength);
      sb.append(", cacheOptionFlags=");
      sb.append(this.flags);
      if (!logger.isInfoEnabled()) {
        sb.append(", ");
        sb.append(this.headers);
        sb.append(", ");
        // With debug logging on, the body is cut to 1024 bytes. For example, a 3000-byte body
        // prints 1024 bytes followed by " ...[1976 more bytes]".
        if ((logger.isDebugEnabled()) && (bodyLength > 1024)) {
          bodyLength = 1024;
        }
        if (bodyLength > 0) {
          sb.append(new String(this.header.getBytes2(), 0, bodyLength, TextUtils2.UTF8));
          if (bodyLength < this.header.getBytes2().length) {
            sb.append(" ...[");
            sb.append(this.header.getBytes2().length - bodyLength);
            sb.append(" more bytes]");
          }
        }
      }
      // The closing parenthesis is appended and the finished message is handed to the logger.
      FormatHelper.appendAndLog(sb, ")", logger);
    }
  }

  @Override
  public String toString() {
    // Gives the request method, then the URL, e.g. "OpenCacheRequest: GET " followed by the URL;
    // headers and body are left out.
    StringBuilder sb = new StringBuilder("OpenCacheRequest: ");
    sb.append(this.header.requestLine.method);
    sb.append(" ");
    sb.append(this.url);
    return sb.toString();
  }
}
