package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.json.tree.GsonJsonMapper;

import java.util.Arrays;

import org.junit.Test;

/** The Gson-based mapper (license messages): reads what the encoder writes, rejects trailing content. */
public class BaseGsonTest {

    @Test
    public void gsonMapperReadsWhatTheEncoderWrites() {
        String json = new JsonParserImpl().toJson(BaseJsonTest.sample());
        GsonJsonMapper gson = new GsonJsonMapper();
        BaseJsonTest.Message viaGson = gson.parseObject(json, BaseJsonTest.Message.class);
        assertEquals("say \"hi\"\n", viaGson.name);
        assertEquals(Arrays.asList("a", "b"), viaGson.tags);
        assertEquals("x", viaGson.detail.value);
        assertEquals(3, ((JsonValue) gson.parseTree(json).get("count")).asInt());
    }

    @Test
    public void gsonRejectsTrailingContentAndReadsArraysInOrder() {
        GsonJsonMapper gson = new GsonJsonMapper();
        try {
            gson.parseObject("{}{}", BaseJsonTest.Message.class);
            throw new AssertionError("trailing content accepted");
        } catch (RuntimeException expected) {
        }
        assertEquals(Arrays.asList(1, 2, 3), gson.parseList("[1,2,3]", Integer.class));
        assertEquals(Arrays.asList(1, 2, 3), gson.parseLinkedList("[1,2,3]", Integer.class));
    }

    @Test
    public void jsonNullMembersAndElementsReadAsNull() {
        JsonObjectNode tree = new GsonJsonMapper().parseTree("{\"a\":null,\"b\":[null]}");
        assertNull(tree.get("a"));
        assertNull(tree.asMap().get("a"));
        JsonArrayNode b = (JsonArrayNode) tree.get("b");
        assertNull(b.get(0));
        assertNull(b.iterator().next());
    }
}
