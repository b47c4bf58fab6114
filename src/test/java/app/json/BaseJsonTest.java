package app.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.json2.JsonMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** JSON writing and reading of message objects (JsonParserImpl) and of request maps (JsonMap). */
public class BaseJsonTest {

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

    public static class Reading {
        public List<Integer> counts;
        public float ratio;
    }

    public static class Row {
        public Object[] items;
    }

    static Message sample() {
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
    public void messageRoundTripsThroughTheParser() {
        JsonParser parser = new JsonParserImpl();
        String json = parser.toJson(sample());

        Message back = parser.parseObject(json, Message.class);
        assertEquals("say \"hi\"\n", back.name);
        assertEquals(3, back.count);
        assertEquals(123456789012L, back.when);
        assertTrue(back.enabled);
        assertEquals(Arrays.asList("a", "b"), back.tags);
        assertEquals("x", back.detail.value);
        assertEquals(3, ((JsonValue) parser.parseTree(json).get("count")).asInt());
    }

    @Test
    public void numberListAndFloatFieldsAreRead() {
        Reading back = new JsonParserImpl().parseObject("{\"counts\":[1,2],\"ratio\":0.5}", Reading.class);
        assertEquals(Arrays.asList(1, 2), back.counts);
        assertEquals(0.5f, back.ratio, 0f);
    }

    @Test
    public void objectArrayElementsAreWrittenAsValues() {
        Row row = new Row();
        row.items = new Object[] {"a", 2, null};
        assertEquals("{\"items\":[\"a\",2,null]}", new JsonParserImpl().toJson(row));
    }

    @Test
    public void objectArrayFieldIsReadFromItsElements() {
        Row row = new JsonParserImpl().parseObject("{\"items\":[1,2]}", Row.class);
        assertArrayEquals(new Object[] {1, 2}, row.items);
    }

    @Test
    public void jsonNullListBodyGivesAnEmptyList() {
        assertTrue(new JsonParserImpl().parseList("null", Detail.class).isEmpty());
        assertTrue(new JsonParserImpl().parseLinkedList("null", Detail.class).isEmpty());
    }

    @Test
    public void arrayBodiesAreReadIntoLists() {
        JsonParserImpl parser = new JsonParserImpl();
        List<Detail> details = parser.parseList("[{\"value\":\"x\"},{\"value\":\"y\"}]", Detail.class);
        assertEquals(2, details.size());
        assertEquals("y", details.get(1).value);
        assertEquals(Arrays.asList("a", "b"), parser.parseLinkedList("[\"a\",\"b\"]", String.class));
        assertEquals(Arrays.asList("a", "b"), parser.parseObject("[\"a\",\"b\"]", ArrayList.class));
    }

    @Test
    public void jsonMapEscapesKeysAndValues() {
        JsonMap map = new JsonMap();
        map.put("k\"", "line\nnext");
        assertEquals("{\"k\\\"\":\"line\\nnext\"}", map.toJson());
    }
}
