package app.core.web.akamai;

import com.velledex.common.config.AkamaiWebApiConfig;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.json.JsonParser;

/**
 * Client of the Safe Web web API named in the config: the subscriber's protection profile, the
 * categories that profile blocks, and the count of blocked content.
 */
public class AkamaiWebApi {

    /** The blocked-content count as the API answers it. */
    public static class BlockedCount {
        public int count;
    }

    public final AkamaiWebApiConfig config;

    public AkamaiWebApi(AkamaiWebApiConfig config) {
        this.config = config;
    }

    /** The protection profile: its id, level, whether it is on, and its categories. */
    public LicenseSummary fetchLicense(JsonParser parser) throws IOException {
        return parser.parseObject(request(config.getProtectionLevel(), ""), LicenseSummary.class);
    }

    /** The categories that the profile blocks. */
    public List<String> fetchBlockedCategories(String profile, JsonParser parser) throws IOException {
        // A null profile sends the configured URL with nothing appended. Otherwise the profile is
        // appended with no separator and no encoding.
        return parser.parseList(request(config.getBlockedCategories(), profile == null ? "" : profile), String.class);
    }

    /** The number of pieces of content blocked over the configured period. */
    public int fetchBlockedCount(JsonParser parser) throws IOException {
        BlockedCount blocked = parser.parseObject(request(config.getContentBlockedCount(), ""), BlockedCount.class);
        // A null parse result counts as zero blocked.
        return blocked == null ? 0 : blocked.count;
    }

    /** Sends the configured request (the suffix appended to its URL) and returns the body. */
    public String request(AkamaiWebApiConfig.WebApiRequestConfig request, String suffix) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl() + suffix).openConnection();
        try {
            connection.setRequestMethod(request.getVerb());
            // Connect and read each get the full timeout, so one request can take up to twice the
            // configured time.
            connection.setConnectTimeout(request.getRequestTimeoutMS());
            connection.setReadTimeout(request.getRequestTimeoutMS());
            if (request.getHeaders() != null) {
                for (String header : request.getHeaders()) {
                    // Each header is split at its first colon, e.g. "X-Time: 12:00" gives "X-Time"
                    // and "12:00". Entries with no colon, or with one at the start, are skipped.
                    int colon = header.indexOf(':');
                    if (colon > 0) {
                        connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                    }
                }
            }
            // With no username, no Authorization header is sent. A null password is sent as empty,
            // e.g. "u:" plus nothing.
            if (request.getUsername() != null) {
                String credentials = request.getUsername() + ":" + (request.getPassword() == null ? "" : request.getPassword());
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 is thrown, e.g. 304 divides to 3.
            if (status / 100 != 2) {
                throw new IOException("Web API answered " + status + " for " + request.getUrl());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The body is read until end of stream and then decoded as UTF-8 in one piece.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is released in every case, including after a thrown status error.
            connection.disconnect();
        }
    }
}
