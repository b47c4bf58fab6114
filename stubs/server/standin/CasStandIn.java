/*
 * Stand-in for the activation and authorization server (CAS) on loopback: registers a device for
 * a known entitlement code and issues its key, then checks every later call's ICV signature
 * (HMAC-SHA256 over path + body with the device's key) before it issues tokens, configuration,
 * rotated keys or takes reports. Calls are told apart by the last part of their path:
 * /register, /authorize, /configure, /rotatekey, /report.
 */
package server.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CasStandIn {
    public static final String ICV_HEADER = "X-AKAM-ETPC-ICV";

    public final LoopbackServer server;
    /** Entitlement codes that register a device; any other code is refused (403). */
    public final Set<String> entitlements = Collections.synchronizedSet(new HashSet<String>());
    /** Path and body of every call received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /** Key id -> Base64 key of the devices' current keys. */
    public final Map<String, String> keys = new ConcurrentHashMap<String, String>();
    /** Issued authorization tokens. */
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** Configuration version sent by /configure. */
    public volatile String configVersion = "1";

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();

    public CasStandIn(LoopbackServer server) {
        this.server = server;
        server.handle("/", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = LoopbackServer.readBody(exchange);
        String body = new String(raw, StandardCharsets.UTF_8);
        calls.add(path + " " + body);
        String call = path.substring(path.lastIndexOf('/') + 1);
        try {
            JsonNode request = body.isEmpty() ? json.createObjectNode() : json.readTree(body);
            if ("register".equals(call)) {
                register(exchange, request);
                return;
            }
            String keyId = request.path("kid").asText("");
            String key = keys.get(keyId);
            if (key == null || !signatureMatches(key, path + body, exchange.getRequestHeaders().getFirst(ICV_HEADER))) {
                error(exchange, 401, "bad signature");
                return;
            }
            ObjectNode answer = json.createObjectNode();
            switch (call) {
                case "authorize":
                    String token = newSecret(24);
                    tokens.add(token);
                    answer.put("auth_token", token);
                    answer.put("expires_in", 3600);
                    break;
                case "configure":
                    answer.put("version", configVersion);
                    answer.put("dns_hostname", server.host() + ":" + server.port);
                    answer.put("proxy_hostname", server.host() + ":" + server.port);
                    answer.put("config_poll_interval", 3600);
                    answer.put("detection_retry_interval", 30);
                    answer.put("report_interval", 60);
                    answer.put("event_rate_limit", 60);
                    answer.put("token_refresh_offset", 300);
                    answer.put("dns_test_name", "test.invalid");
                    answer.putArray("dns_test_answers");
                    answer.putArray("local_domains");
                    answer.putArray("sha2_pkp");
                    break;
                case "rotatekey":
                    keys.remove(keyId);
                    String newKeyId = newKeyId();
                    String newKey = newSecret(32);
                    keys.put(newKeyId, newKey);
                    answer.put("key_id", newKeyId);
                    answer.put("key_type", "hmac_sha_256");
                    answer.put("key", newKey);
                    break;
                case "report":
                    break;
                default:
                    error(exchange, 404, "unknown call " + call);
                    return;
            }
            LoopbackServer.respond(exchange, 200, "application/json", json.writeValueAsBytes(answer));
        } catch (IOException | RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void register(HttpExchange exchange, JsonNode request) throws IOException {
        String entitlement = request.path("entitlement").asText("");
        if (!entitlements.contains(entitlement)) {
            error(exchange, 403, "unknown entitlement");
            return;
        }
        String keyId = newKeyId();
        String key = newSecret(32);
        keys.put(keyId, key);
        ObjectNode answer = json.createObjectNode();
        answer.put("key_id", keyId);
        answer.put("key_type", "hmac_sha_256");
        answer.put("key", key);
        String customerId = request.path("customer_id").asText("");
        answer.put("customer_id", customerId.isEmpty() ? "customer-" + entitlement : customerId);
        answer.put("device_id", "device-" + keyId);
        LoopbackServer.respond(exchange, 200, "application/json", json.writeValueAsBytes(answer));
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        ObjectNode answer = json.createObjectNode();
        answer.put("title", message);
        LoopbackServer.respond(exchange, status, "application/json", json.writeValueAsBytes(answer));
    }

    public static boolean signatureMatches(String base64Key, String data, String icv) {
        if (icv == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(base64Key), "HmacSHA256"));
            byte[] expected = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(icv.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String newKeyId() {
        return "k" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private String newSecret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }
}
