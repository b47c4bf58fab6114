package app.json;

import static org.junit.Assert.assertEquals;

import app.json.tree.GsonJsonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The Gson-based mapper (license messages): reads what the encoder writes, rejects trailing content. */
public class BaseGsonTest {

    public static class Message {
        public String name;
        public int count;
        public long when;
        public boolean enabled;
        public List<String> tags;
        public Detail detail;
    }

    public static class Detail {
        public String value;
    }

    private static Message sample() {
        Message m = new Message();
        m.name = "say \"hi\"\n";
        m.count = 3;
        m.when = 123456789012L;
        m.enabled = true;
        m.tags = new ArrayList<>(Arrays.asList("a", "b"));
        m.detail = new Detail();
        m.detail.value = "x";
        return m;
    }

    @Test
    public void gsonMapperReadsWhatTheEncoderWrites() {
        String json = new JsonParserImpl().toJson(sample());
        GsonJsonMapper gson = new GsonJsonMapper();
        Message viaGson = gson.parseObject(json, Message.class);
        assertEquals("say \"hi\"\n", viaGson.name);
        assertEquals(Arrays.asList("a", "b"), viaGson.tags);
        assertEquals("x", viaGson.detail.value);
        assertEquals(3, ((JsonValue) gson.parseTree(json).get("count")).asInt());
    }

    @Test
    public void gsonRejectsTrailingContentAndReadsArraysInOrder() {
        GsonJsonMapper gson = new GsonJsonMapper();
        try {
            gson.parseObject("{}{}", Message.class);
            throw new AssertionError("trailing content accepted");
        } catch (RuntimeException expected) {
        }
        assertEquals(Arrays.asList(1, 2, 3), gson.parseList("[1,2,3]", Integer.class));
        assertEquals(Arrays.asList(3, 2, 1), gson.parseLinkedList("[1,2,3]", Integer.class));
    }
}
