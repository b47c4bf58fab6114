/*
 * Stand-in for the management console on loopback (POST /client/rpc, "SERVERA 1" messages):
 * registers an agent that checks in without a GUID by handing out agent and owner GUIDs, answers
 * a registered agent's polls with its GUIDs and enabled state (and the task list queued for it,
 * as the reply's text/xml content), and keeps what agents post.
 */
package server.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleStandIn {
    public final LoopbackServer server;
    /** Registered agent GUID -> owner GUID. */
    public final Map<String, String> agents = new ConcurrentHashMap<String, String>();
    /** Agents the console has disabled. */
    public final Set<String> disabled = ConcurrentHashMap.newKeySet();
    /** Method and headers of every message received, in order. */
    public final List<String> methods = new CopyOnWriteArrayList<String>();
    /** Agent GUID -> serialized task list (an AgentMessage) handed out once, on that agent's next poll. */
    public final Map<String, String> tasks = new ConcurrentHashMap<String, String>();
    /** Bodies posted with postLogs. */
    public final List<String> posted = new CopyOnWriteArrayList<String>();

    public ConsoleStandIn(LoopbackServer server) {
        this.server = server;
        server.handle("/client/rpc", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String text = new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        String content = end < 0 ? "" : text.substring(end + 4);
        String[] lines = head.split("\r\n");
        if (lines.length == 0 || !lines[0].startsWith("SERVERA 1 ")) {
            LoopbackServer.respond(exchange, 400, "text/plain", "bad message".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = lines[0].substring("SERVERA 1 ".length());
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(": ");
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 2));
            }
        }
        methods.add(method + " " + headers);

        String agentGuid = headers.get("agentGuid");
        if ("bootstrapCheckin".equals(method) && (agentGuid == null || "0".equals(agentGuid) || !agents.containsKey(agentGuid))) {
            agentGuid = UUID.randomUUID().toString();
            agents.put(agentGuid, UUID.randomUUID().toString());
        }
        if ("postLogs".equals(method)) {
            posted.add(content);
        }
        StringBuilder reply = new StringBuilder("SERVERA 1 200\r\n");
        boolean known = agentGuid != null && agents.containsKey(agentGuid);
        reply.append("isEnabled: ").append(known && !disabled.contains(agentGuid)).append("\r\n");
        if (known) {
            reply.append("agentGuid: ").append(agentGuid).append("\r\n");
            reply.append("ownerGuid: ").append(agents.get(agentGuid)).append("\r\n");
        } else {
            reply.append("autoDisabled: unknown agent\r\n");
        }
        byte[] taskList = known ? bytesOrNull(tasks.remove(agentGuid)) : null;
        if (taskList != null) {
            reply.append("contentType: text/xml\r\n").append("contentLength: ").append(taskList.length).append("\r\n");
        }
        reply.append("\r\n");
        byte[] head2 = reply.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = taskList == null ? head2 : java.util.Arrays.copyOf(head2, head2.length + taskList.length);
        if (taskList != null) {
            System.arraycopy(taskList, 0, out, head2.length, taskList.length);
        }
        LoopbackServer.respond(exchange, 200, "text/plain", out);
    }

    private static byte[] bytesOrNull(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
