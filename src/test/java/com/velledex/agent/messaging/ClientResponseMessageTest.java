package com.velledex.agent.messaging;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * The headers a response to a client carries.
 */
public class ClientResponseMessageTest {

    @Test
    public void clientIdAndSecretGoOutUnderTheirOwnHeaders() {
        ClientResponseMessage response = new ClientResponseMessage();
        response.setSprintClientId("client-7");
        response.setSprintClientSecret("secret-7");

        Map<String, Object> headers = response.getHeaders();
        assertEquals("client-7", headers.get(AgentResponseHeader.SPRINT_CLIENT_ID.getToken()));
        assertEquals("secret-7", headers.get(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken()));
        assertEquals(2, headers.size());
    }
}
