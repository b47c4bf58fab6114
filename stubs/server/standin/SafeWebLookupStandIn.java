/*
 * Stand-in for the safe-web lookup API on loopback, on the paths the app's config names: answers a
 * domain's categories from its own table (GET /service/sb/protection/<domain>), counts the
 * blocked lookups it served (GET /series/secure/content/..., GET /series/secure/threat/...), and
 * gives the category names (GET /translations/...), the blocked categories
 * (GET /sb/tenant/profile/) and the subscriber's protection state (GET /account/tenant).
 */
package server.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SafeWebLookupStandIn {
    public final LoopbackServer server;
    /** Category id -> name. */
    public final Map<String, String> categoryNames = new ConcurrentHashMap<String, String>();
    /** Domain -> ids of its categories. */
    public final Map<String, List<String>> domainCategories = new ConcurrentHashMap<String, List<String>>();
    /** Ids of the categories the subscriber's protection blocks. */
    public final Set<String> blockedCategories = ConcurrentHashMap.newKeySet();
    /** Ids of the categories that are threats. */
    public final Set<String> threatCategories = ConcurrentHashMap.newKeySet();
    public volatile String subscriber = "subscriber.invalid";
    public volatile boolean protectionOn = true;
    public final AtomicInteger contentBlocked = new AtomicInteger();
    public final AtomicInteger threatBlocked = new AtomicInteger();

    public static final String CATEGORIES = "/service/sb/protection/";

    private final ObjectMapper json = new ObjectMapper();

    public SafeWebLookupStandIn(LoopbackServer server) {
        this.server = server;
        server.handle("/", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        LoopbackServer.readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        ObjectNode answer = json.createObjectNode();
        if (path.startsWith(CATEGORIES)) {
            String domain = path.substring(CATEGORIES.length());
            List<String> ids = domainCategories.get(domain);
            boolean blocked = false;
            boolean threat = false;
            ArrayNode list = answer.putArray("categories");
            if (ids != null) {
                for (String id : ids) {
                    list.add(id);
                    blocked |= blockedCategories.contains(id);
                    threat |= threatCategories.contains(id);
                }
            }
            if (blocked && protectionOn) {
                (threat ? threatBlocked : contentBlocked).incrementAndGet();
            }
            answer.put("domain", domain);
            answer.put("blocked", blocked && protectionOn);
        } else if (path.startsWith("/series/secure/content/")) {
            answer.put("count", contentBlocked.get());
        } else if (path.startsWith("/series/secure/threat/")) {
            answer.put("count", threatBlocked.get());
        } else if (path.startsWith("/translations/")) {
            for (Map.Entry<String, String> e : categoryNames.entrySet()) {
                answer.putObject(e.getKey()).put("name", e.getValue());
            }
        } else if (path.startsWith("/sb/tenant/profile")) {
            ArrayNode list = answer.putArray("categories");
            for (String id : blockedCategories) {
                list.add(id);
            }
        } else if (path.startsWith("/account/tenant")) {
            answer.put("domain", subscriber);
            answer.put("blocked", protectionOn);
        } else {
            LoopbackServer.respond(exchange, 404, "application/json", "{}".getBytes("UTF-8"));
            return;
        }
        LoopbackServer.respond(exchange, 200, "application/json", json.writeValueAsBytes(answer));
    }
}
