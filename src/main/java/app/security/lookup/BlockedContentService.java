package app.security.lookup;

import com.velledex.common.config.AkamaiWebApiConfig;

import app.json.JsonArrayNode;
import app.json.JsonNode;
import app.json.JsonObjectNode;
import app.json.JsonParser;
import app.json.JsonValue;
import app.logging.LoggerProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(verb == null ? "GET" : verb);
            if (headers != null) {
                for (String header : headers) {
                    int colon = header.indexOf(':');
                    if (colon > 0) {
                        connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                    }
                }
            }
            if (username != null && !username.isEmpty()) {
                String credentials = username + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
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
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The category entries of the translations file, by category id. */
    public Map<String, JsonNode> parseNodes(JsonParser parser) throws IOException {
        AkamaiWebApiConfig.WebApiRequestConfig translations = settings.getTranslationsFile();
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
        Map<String, JsonNode> idToCategory = service.parseNodes(parser);
        JsonObjectNode level = parser.parseTree(protectionLevelResult);
        JsonObjectNode safety = parser.parseTree(subscriberSafetyResult);
        JsonNode domain = safety.get("domain");
        JsonNode blocked = safety.get("blocked");
        return new LicenseSummary(
                domain instanceof JsonValue ? ((JsonValue) domain).asString() : null,
                blocked instanceof JsonValue && ((JsonValue) blocked).asBoolean(),
                categoryNames(level.get("categories"), idToCategory));
    }

    public static List<String> categoryNames(JsonNode ids, Map<String, JsonNode> idToCategory) {
        List<String> names = new ArrayList<String>();
        if (!(ids instanceof JsonArrayNode)) {
            return names;
        }
        JsonArrayNode array = (JsonArrayNode) ids;
        for (int i = 0; i < array.size(); i++) {
            JsonNode idNode = array.get(i);
            if (!(idNode instanceof JsonValue)) {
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
