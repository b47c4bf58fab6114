/*
 * Converts between JSON text and Java objects, using org.json for tokenizing and a reflective
 * mapper for filling fields. parseList and parseLinkedList map a JSON array to elements of a given
 * class. parseObject fills a newly constructed instance field by field or, for list types, appends
 * the array's elements. parseArray and parseTree return node wrappers for navigation instead. Most
 * failures are logged with a loggable form of the body and rethrown as RuntimeException, but
 * parseObject rethrows without logging.
 */
package app.json;

import app.logging.LoggerProvider;
import app.setup.auth.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;

public class JsonParserImpl implements JsonParser {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(JsonParserImpl.class.getSimpleName());
    @Override
    public String toJson(Object obj) {
        log.debug("JsonTokenerJsonParser - writeValueAsString start");
        // A null object yields null rather than the text "null". Serialization is delegated to
        // JsonEncoder, and its IOException is rethrown unchecked.
        if (obj == null) {
            return null;
        } else {
            try {
                String json = new JsonEncoder().toJson(obj);
                log.debug("JsonTokenerJsonParser - writeValueAsString end ");
                return json;
            } catch (IOException e) {
                log.error("JsonTokenerJsonParser - writeValueAsString<T>", e);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public <T> LinkedList<T> parseLinkedList(String body, Class<T> clazz) {
        log.debug("JsonTokenerJsonParser - parseJsonLinkedList ");
        try {
            // The body is tokenized here only to classify it. The mapping itself is done by
            // parseList, which parses the text again, and its result is then copied into a
            // LinkedList in the same order.
            JSONTokener jsonTokener = new JSONTokener(body);
            Object obj = jsonTokener.nextValue();
            // A top-level JSON null literal comes back from the tokenizer as JSONObject.NULL and
            // is treated as an empty list, the same as "[]".
            if (obj == null || obj == JSONObject.NULL) {
                return new LinkedList<>();
            } else if (!(obj instanceof JSONArray)) {
                // The RuntimeException clause below catches this exception, logs it and wraps it
                // again, so callers see it as the cause of another RuntimeException.
                throw new RuntimeException("Not an array.");
            } else {
                JSONArray jsonArray = (JSONArray) obj;
                if (jsonArray.length() < 1) {
                    return new LinkedList<>();
                } else {
                    ArrayList<T> list = new ArrayList(jsonArray.length());
                    list = (ArrayList) parseList(body, clazz);
                    if (list.isEmpty()) {
                        return new LinkedList<>();
                    } else {
                        LinkedList<T> result = new LinkedList<>();

                        for(int i = 0; i < list.size(); ++i) {
                            result.add(i, list.get(i));
                        }

                        return result;
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            // A failure inside parseList is logged both there and here, and reaches the caller
            // wrapped twice.
            log.error("JsonTokenerJsonParser - parseJsonLinkedList<T> - {}", JsonUtils.toLoggable(body), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> List<T> parseList(String body, Class<T> clazz) {
        log.debug("JsonTokenerJsonParser - parseJsonList<T> start - {}", JsonUtils.toLoggable(body));

        try {
            JSONTokener jsonTokener = new JSONTokener(body);
            Object obj = jsonTokener.nextValue();
            if (obj == null || obj == JSONObject.NULL) {
                return new ArrayList<>();
            } else if (!(obj instanceof JSONArray)) {
                throw new RuntimeException("Not an array.");
            } else {
                JSONArray jsonArray = (JSONArray) obj;
                if (jsonArray.length() < 1) {
                    return new ArrayList<>();
                } else {
                    ArrayList<T> list = new ArrayList(jsonArray.length());
                    ReflectiveJsonMapper mapper = new ReflectiveJsonMapper();
                    // ListHolder's declared field named items is passed to the mapper together
                    // with the element class, and the mapper builds the element list from the
                    // array.
                    Field field = ListHolder.class.getDeclaredField("items");
                    list = (ArrayList) mapper.readArray(jsonArray, field, clazz);
                    log.debug("JsonTokenerJsonParser - parseJsonList<T> end - {}", JsonUtils.toLoggable(body));
                    return list;
                }
            }
        } catch (JSONException | RuntimeException | IllegalAccessException | InstantiationException | NoSuchFieldException | IOException e) {
            log.error("JsonTokenerJsonParser - parseJsonList<T> - {}", JsonUtils.toLoggable(body), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public JsonArrayNode parseArray(String body) {
        log.debug("JsonTokenerJsonParser - parseJsonArray ");
        try {
            // JSONArray's constructor requires the text to start with '[', so an object or scalar
            // body fails here and is rethrown unchecked.
            JSONArray array = new JSONArray(body);
            return new JsonArrayNodeImpl(array);
        } catch (JSONException e) {
            log.error("JsonTokenerJsonParser - parseJsonArray<T> - {}", JsonUtils.toLoggable(body), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T parseObject(String body, Class<T> classOfT) {
        log.debug("JsonTokenerJsonParser - parseJsonObject<T>  - {}", JsonUtils.toLoggable(body));
        // A null body returns at once, before any instance is created.
        if (body == null) {
            return null;
        } else {
            ReflectiveJsonMapper mapper = new ReflectiveJsonMapper();

            try {
                // newInstance needs an accessible no-argument constructor. Its failure, like any
                // other Exception below, ends in the outer catch and leaves as a RuntimeException.
                T object = classOfT.newInstance();
                // The class's field type picks the strategy. OBJECT fills fields from a JSON
                // object, LIST appends array elements, and any other kind returns the new instance
                // untouched.
                JsonFieldType fieldType = JsonUtils.fieldTypeOf(classOfT);
                switch (fieldType) {
                    case OBJECT:
                        try {
                            // A body that is not a JSON object fails this cast. The Throwable
                            // handler turns that into an IOException, which the outer catch then
                            // wraps again.
                            JSONObject jsonObject = (JSONObject) new JSONTokener(body).nextValue();
                            List<Field> fields = new LinkedList<>();
                            ReflectiveJsonMapper.collectFields(fields, classOfT);
                            Iterator<Field> it = fields.iterator();

                            while (it.hasNext()) {
                                Field field = (Field) it.next();
                                field.setAccessible(true);
                                boolean skip = false;
                                // Static and final fields are never written. A non-static,
                                // non-final field is skipped when its name is in the mapper's
                                // ignored-name list.
                                if (!Modifier.isStatic(field.getModifiers())
                                        && !Modifier.isFinal(field.getModifiers())) {
                                    String[] ignoredNames = ReflectiveJsonMapper.ignoredFieldNames;
                                    int count = ignoredNames.length;

                                    for (int index = 0; index < count; ++index) {
                                        String ignore = ignoredNames[index];
                                        if (ignore.equals(field.getName())) {
                                            skip = true;
                                            break;
                                        }
                                    }
                                } else {
                                    skip = true;
                                }

                                if (!skip) {
                                    // fieldType is reused for the field's own kind. The switch has
                                    // already chosen its branch, so this reassignment only steers
                                    // readField.
                                    fieldType = JsonUtils.fieldTypeOf(field.getType());
                                    field.setAccessible(true);
                                    Object val = mapper.readField(jsonObject, object, field, fieldType);
                                    field.set(object, val);
                                }
                            }
                        } catch (Throwable t) {
                            throw new IOException(t);
                        }
                        break;
                    // The array's elements are added to the freshly constructed list.
                    case LIST:
                        try {
                            JSONTokener jsonTokener = new JSONTokener(body);
                            // Elements are read as plain Object, so the class's element type plays
                            // no part. A non-array body fails this cast and reaches the outer
                            // catch.
                            JSONArray array = (JSONArray) jsonTokener.nextValue();
                            Field field = ListHolder.class.getDeclaredField("items");
                            ((List) object).addAll(mapper.readArray(array, field, Object.class));
                        } catch (IllegalAccessException e) {
                            throw new IOException(e);
                        }
                        break;
                }

                return object;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public JsonObjectNode parseTree(String body) {
        log.debug("JsonTokenerJsonParser - parseJson(String) ");
        try {
            // JSONObject's constructor requires text starting with '{', so an array body fails
            // here and is rethrown unchecked.
            JSONObject object = new JSONObject(body);
            return new JsonObjectNodeImpl(object);
        } catch (JSONException e) {
            log.error("JsonTokenerJsonParser - parseJson(String) - {}", JsonUtils.toLoggable(body), e);
            throw new RuntimeException(e);
        }
    }
}
