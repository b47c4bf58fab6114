package app.net.callbacks.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard HTTP reason phrases (RFC 7231 and its companions), looked up by status code.
 */
public enum StatusCodes {
    /**
     * One instance; the table is filled once when the enum class initializes and is only read
     * afterwards.
     */
    INSTANCE;

    private final Map<Integer, String> phrases = new HashMap<Integer, String>();

    StatusCodes() {
        put(100, "Continue");
        put(101, "Switching Protocols");
        put(200, "OK");
        put(201, "Created");
        put(202, "Accepted");
        put(203, "Non-Authoritative Information");
        put(204, "No Content");
        put(205, "Reset Content");
        put(206, "Partial Content");
        put(300, "Multiple Choices");
        put(301, "Moved Permanently");
        put(302, "Found");
        put(303, "See Other");
        put(304, "Not Modified");
        // 306 is not in the table, so getReasonPhrase(306) returns null.
        put(305, "Use Proxy");
        put(307, "Temporary Redirect");
        put(308, "Permanent Redirect");
        put(400, "Bad Request");
        put(401, "Unauthorized");
        put(402, "Payment Required");
        put(403, "Forbidden");
        put(404, "Not Found");
        put(405, "Method Not Allowed");
        put(406, "Not Acceptable");
        put(407, "Proxy Authentication Required");
        put(408, "Request Timeout");
        put(409, "Conflict");
        put(410, "Gone");
        put(411, "Length Required");
        put(412, "Precondition Failed");
        put(413, "Payload Too Large");
        put(414, "URI Too Long");
        put(415, "Unsupported Media Type");
        put(416, "Range Not Satisfiable");
        put(417, "Expectation Failed");
        put(426, "Upgrade Required");
        put(429, "Too Many Requests");
        put(500, "Internal Server Error");
        put(501, "Not Implemented");
        put(502, "Bad Gateway");
        put(503, "Service Unavailable");
        put(504, "Gateway Timeout");
        put(505, "HTTP Version Not Supported");
    }

    /**
     * A second put for the same code would replace the first phrase.
     */
    private void put(int code, String phrase) {
        phrases.put(code, phrase);
    }

    /**
     * The reason phrase of a status code, or null when the code has none.
     *
     * @throws IllegalArgumentException if the code is outside 100..599
     */
    public String getReasonPhrase(int statusCode) {
        // Two outcomes callers must handle: a code outside 100..599 throws, while an unlisted code
        // inside it, e.g. 418 or 599, returns null.
        if (statusCode < 100 || statusCode > 599) {
            throw new IllegalArgumentException("Unknown category for status code " + statusCode);
        }
        return phrases.get(statusCode);
    }
}
