package app.security.lookup;

import com.velledex.common.config.AkamaiWebApiConfig;

import app.json.JsonArrayNode;
import app.json.JsonNode;
import app.json.JsonObjectNode;
import app.json.JsonParser;
import app.json.JsonValue;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import inet.validator.InetAddressValidator;
import net.jalvovia.util.DnsResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Client of the safe-web lookup API (the requests that AkamaiWebApiConfig describes): fetches the
 * blocked categories of a domain, the blocked counts and the protection level, and turns the
 * JSON answers into category names, counts and a LicenseSummary.
 *
 * Answers it reads: the translations file {"&lt;categoryId&gt;": {"name": "..."}}, a domain's
 * categories {"domain": "...", "blocked": true, "categories": [ids]}, a count {"count": n}, the
 * protection level {"categories": [ids]} and the subscriber safety {"domain": "...", "blocked": b}.
 */
public class BlockedContentService {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlockedContentService.class.getSimpleName());

    public final AkamaiWebApiConfig settings;

    public BlockedContentService(AkamaiWebApiConfig settings) {
        this.settings = settings;
    }

    /**
     * Sends one request and returns the answer's body. Headers are "Name: value" lines; a user
     * name adds basic authentication. Any status but 200 is an IOException.
     */
    public String fetch(String url, String[] headers, String verb, String body, String username, String password,
                        int timeoutMs) throws IOException {
        // Nothing is sent until the body is written or the response code is asked for, so the
        // settings below still take effect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // A null verb means GET.
            connection.setRequestMethod(verb == null ? "GET" : verb);
            if (headers != null) {
                for (String header : headers) {
                    // colon > 0 skips lines with no colon or an empty name; the value is
                    // everything after the first colon, so "X-A: b:c" sends "b:c".
                    int colon = header.indexOf(':');
                    if (colon > 0) {
                        connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                    }
                }
            }
            if (username != null && !username.isEmpty()) {
                // A null password is sent as empty, e.g. user "u" encodes "u:".
                String credentials = username + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // Only a non-null body turns on output; an empty string still sends an empty body.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any other code fails the call, including 204 and redirects that were not followed.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Lookup " + url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The whole answer is buffered in memory and decoded as UTF-8, whatever charset it
                // declares.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every failure, including the status exception above.
            connection.disconnect();
        }
    }

    /**
     * Makes safe DNS ready: registers this device's public addresses with the IP tracker (the
     * config's view-selector request, body {"ipv4": ..., "ipv6": ..., "view": safe-DNS level}), so
     * that the safe DNS servers answer queries from them with the chosen level's view. The
     * addresses are asked of the external-address probes through the given network (null: the
     * default one). Throws when no address is found or the tracker refuses.
     */
    public void initialize(boolean ipv4, boolean ipv6, PreferencesApi prefs, DnsResolver network) throws IOException {
        // LinkedHashMap keeps the keys in the order ipv4, ipv6, view.
        Map<String, String> body = new LinkedHashMap<String, String>();
        if (ipv4) {
            // A family whose probes all fail throws here, before the tracker is called; with both
            // flags false only the view is sent.
            body.put("ipv4", externalAddress(settings.getExternalIpAddress(), false, network));
        }
        if (ipv6) {
            body.put("ipv6", externalAddress(settings.getExternalIpv6Address(), true, network));
        }
        body.put("view", prefs.getString(PrefKey.DNS_SAFE_DNS_LEVEL));
        AkamaiWebApiConfig.WebApiRequestConfig tracker = settings.getIpTracker();
        fetch(tracker.getUrl(), tracker.getHeaders(), tracker.getVerb(), new JSONObject(body).toString(),
                tracker.getUsername(), tracker.getPassword(), tracker.getRequestTimeoutMS());
        logger.warn("IP tracker: registered {}", body);
    }

    /** The first address literal of the family that one of the probe's URLs answers. */
    public String externalAddress(AkamaiWebApiConfig.ProbeUrlRequestConfig probe, boolean v6, DnsResolver network)
            throws IOException {
        // Starts as a placeholder so an empty URL list still throws. Each later failure replaces
        // it, so the caller sees the last one.
        IOException last = new IOException("No external address probe");
        for (String url : probe.getUrls()) {
            try {
                // Without a network the probe's headers, verb and credentials are used; through a
                // network only a bare GET goes out. The answer is trimmed so a trailing newline
                // does not fail validation.
                String answer = (network == null
                        ? fetch(url, probe.getHeaders(), probe.getVerb(), null, probe.getUsername(), probe.getPassword(),
                                probe.getRequestTimeoutMS())
                        : fetchVia(network, new URL(url), v6, probe.getRequestTimeoutMS())).trim();
                InetAddressValidator validator = InetAddressValidator.INSTANCE;
                // An answer of the other family, e.g. an IPv6 literal when v6 is false, does not
                // count, and the next URL is tried.
                if (v6 ? validator.isValidInet6Address(answer) : validator.isValidInet4Address(answer)) {
                    return answer;
                }
                last = new IOException("Not an address from " + url);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * A GET over a socket that the network binds (HTTP/1.0, TLS for https), its host resolved by
     * the network, to an address of the family asked for. Any status but 200 is an IOException.
     */
    public static String fetchVia(DnsResolver network, URL url, boolean v6, int timeoutMs) throws IOException {
        InetAddress address = null;
        // Only the first resolved address of the wanted family is used; if it fails to connect, no
        // other address is tried.
        for (InetAddress candidate : network.resolveAll(url.getHost())) {
            if ((candidate instanceof Inet6Address) == v6) {
                address = candidate;
                break;
            }
        }
        if (address == null) {
            throw new IOException("No address for " + url.getHost());
        }
        boolean https = "https".equals(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : (https ? 443 : 80);
        Socket socket = new Socket();
        try {
            // Bound before connecting so the connection goes through the given network.
            network.getSocketBinder().bindSocket(socket, null);
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            // The timeout bounds each read, not the whole exchange.
            socket.setSoTimeout(timeoutMs);
            if (https) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, url.getHost(), port, true);
                tls.startHandshake();
                // The layered socket makes no host name check of its own, so the default verifier
                // is asked after the handshake.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), tls.getSession())) {
                    throw new IOException("Certificate does not match " + url.getHost());
                }
                // From here the finally closes the TLS socket, and with it the plain one.
                socket = tls;
            }
            // getFile keeps the query, e.g. "/ip?fmt=text"; an empty file becomes "/".
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            // HTTP/1.0 with Connection: close makes the server end the stream after the answer, so
            // reading to end of stream gets all of it with no chunked decoding.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            String response = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            int bodyStart = response.indexOf("\r\n\r\n");
            // The status is the second word of the status line, e.g. "HTTP/1.1 200 OK" gives
            // "200".
            String[] status = response.split(" ", 3);
            if (bodyStart < 0 || status.length < 2 || !"200".equals(status[1])) {
                throw new IOException("Probe " + url + " answered " + (status.length > 1 ? status[1] : "nothing"));
            }
            // Headers are dropped; the body is everything after the first blank line.
            return response.substring(bodyStart + 4);
        } finally {
            socket.close();
        }
    }

    /** The category entries of the translations file, by category id. */
    public Map<String, JsonNode> parseNodes(JsonParser parser) throws IOException {
        AkamaiWebApiConfig.WebApiRequestConfig translations = settings.getTranslationsFile();
        // With no translations URL the map is empty, and category names fall back to their ids.
        if (translations == null || translations.getUrl() == null) {
            return new HashMap<String, JsonNode>();
        }
        String text = fetch(translations.getUrl(), translations.getHeaders(), translations.getVerb(), null,
                translations.getUsername(), translations.getPassword(), translations.getRequestTimeoutMS());
        return parser.parseTree(text).asMap();
    }

    /** The "count" of a count answer. */
    public int parseCount(String result, JsonParser parser) {
        JsonNode count = parser.parseTree(result).get("count");
        // A missing or non-scalar count reads as 0.
        return count instanceof JsonValue ? ((JsonValue) count).asInt() : 0;
    }

    /** Names of the categories listed in a domain's answer, looked up in the translations. */
    public static List<String> buildCategories(BlockedContentService service, JsonParser parser, String result,
                                               Map<String, JsonNode> idToCategory) {
        return categoryNames(parser.parseTree(result).get("categories"), idToCategory);
    }

    /** The subscriber's domain and blocking state, with the categories its protection level blocks. */
    public static LicenseSummary buildSummary(BlockedContentService service, String protectionLevelResult,
                                              String subscriberSafetyResult, JsonParser parser) throws IOException {
        // The translations file is fetched again on every call.
        Map<String, JsonNode> idToCategory = service.parseNodes(parser);
        JsonObjectNode level = parser.parseTree(protectionLevelResult);
        JsonObjectNode safety = parser.parseTree(subscriberSafetyResult);
        JsonNode domain = safety.get("domain");
        JsonNode blocked = safety.get("blocked");
        // A missing domain gives null, and a missing blocked flag gives false.
        return new LicenseSummary(
                domain instanceof JsonValue ? ((JsonValue) domain).asString() : null,
                blocked instanceof JsonValue && ((JsonValue) blocked).asBoolean(),
                categoryNames(level.get("categories"), idToCategory));
    }

    /**
     * One name per scalar id, in list order: the entry's "name", or the id itself when there is no
     * entry or name. Anything but an array gives an empty list.
     */
    public static List<String> categoryNames(JsonNode ids, Map<String, JsonNode> idToCategory) {
        List<String> names = new ArrayList<String>();
        if (!(ids instanceof JsonArrayNode)) {
            return names;
        }
        JsonArrayNode array = (JsonArrayNode) ids;
        for (int i = 0; i < array.size(); i++) {
            JsonNode idNode = array.get(i);
            if (!(idNode instanceof JsonValue)) {
                // Objects or arrays inside the id list are skipped, so the result can be shorter
                // than the list.
                continue;
            }
            String id = ((JsonValue) idNode).asString();
            JsonNode entry = idToCategory.get(id);
            JsonNode name = entry instanceof JsonObjectNode ? ((JsonObjectNode) entry).get("name") : null;
            names.add(name instanceof JsonValue ? ((JsonValue) name).asString() : id);
        }
        return names;
    }
}
