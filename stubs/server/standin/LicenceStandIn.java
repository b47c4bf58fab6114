/*
 * Stand-in for the licence server on loopback (POST /client/msg, "VELLEDEX 2" client messages):
 * it always refuses. Every request gets an answer without items whose clientResult says that no
 * active licence was found, so nothing the app asks for is ever granted.
 */
package server.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceStandIn {
    public final LoopbackServer server;
    /** First line of every message received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public LicenceStandIn(LoopbackServer server) {
        this.server = server;
        server.handle("/client/msg", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String text = new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8);
        int eol = text.indexOf("\r\n");
        requests.add(eol < 0 ? text : text.substring(0, eol));
        byte[] content = "{\"error\":\"licence refused\",\"clientResult\":\"ACTIVE_LICENSE_NOT_FOUND\",\"itemList\":[]}"
                .getBytes(StandardCharsets.UTF_8);
        String head = "VELLEDEX 2 200\r\n"
                + "contentType: application/json\r\n"
                + "contentLength: " + content.length + "\r\n"
                + "\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[headBytes.length + content.length];
        System.arraycopy(headBytes, 0, reply, 0, headBytes.length);
        System.arraycopy(content, 0, reply, headBytes.length, content.length);
        LoopbackServer.respond(exchange, 200, "text/plain", reply);
    }
}
