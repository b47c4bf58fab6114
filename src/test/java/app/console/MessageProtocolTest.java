package app.console;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.AgentControlMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A console reply read back by the agent: UTF-8 text in the headers and in a body longer than one
 * read block comes out as it was sent.
 */
public class MessageProtocolTest {

    private static AgentControlMessage parse(String note, String body) throws Exception {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("note", note);
        headers.put("contentType", "application/json");
        headers.put("contentLength", String.valueOf(content.length));
        byte[] head = MessageProtocol.formatServerMessage("OK", headers).getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[head.length + content.length];
        System.arraycopy(head, 0, message, 0, head.length);
        System.arraycopy(content, 0, message, head.length, content.length);
        return MessageProtocol.parseAgentMessage(new BufferedInputStream(new ByteArrayInputStream(message)));
    }

    @Test
    public void bodyWithCharacterAcrossReadBlocksIsKept() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 4095; i++) {
            body.append('a');
        }
        body.append("\u00e9 caf\u00e9");
        assertEquals(body.toString(), parse("plain", body.toString()).getContentText());
    }

    @Test
    public void bodyAfterNonAsciiHeaderIsKept() throws Exception {
        assertEquals("{\"ssid\":\"CafeNet\"}", parse("caf\u00e9", "{\"ssid\":\"CafeNet\"}").getContentText());
    }
}
