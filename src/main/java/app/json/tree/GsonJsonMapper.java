/*
 * Implements the app's JSON parser on one configured Gson instance plus a plain tree parser. The
 * constructor sets up the settings deserializer, the Account naming strategy and epoch-millisecond
 * date reading, and toJson, parseList, parseLinkedList and parseObject all go through that
 * instance. parseArray and parseTree instead parse to Gson's tree and wrap the root in the app's
 * node classes. A root of the wrong shape throws RuntimeException rather than returning null.
 */
package app.json.tree;

import com.velledex.agent.messaging.model.ConfigurationSettings;

import app.json.tree.mapping.AccountFieldNamingStrategy;
import app.json.tree.mapping.ConfigurationSettingsDeserializer;
import app.logging.LoggerProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Primitives;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class GsonJsonMapper implements app.json.JsonParser {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(GsonJsonMapper.class.getSimpleName());

    /**
     * Used by every typed conversion; assigning a new instance changes all of them.
     */
    public Gson gson;
    /**
     * It has no adapters, so trees from parseArray and parseTree carry raw member names and
     * unconverted dates.
     */
    public final JsonParser parser = new JsonParser();

    public GsonJsonMapper() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ConfigurationSettings.class, new ConfigurationSettingsDeserializer());
        gsonBuilder.setFieldNamingStrategy(new AccountFieldNamingStrategy());
        // Dates are read as epoch milliseconds, so 1000 becomes one second after the epoch; a
        // formatted date string throws NumberFormatException.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        // The Date adapter above only reads, so this pattern shapes how toJson writes dates.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Null fields are written as explicit JSON null.
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
    }

    @Override
    public String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * Each element is converted on its own, so a JSON null element becomes a null entry; a
     * non-array root throws RuntimeException.
     */
    @Override
    public <T> LinkedList<T> parseLinkedList(String json, Class<T> elementClass) {
        JsonElement parsed = parser.parse(json);
        if(parsed instanceof JsonArray) {
            JsonArray jsonArray = (JsonArray)parsed;
            if(jsonArray.size() >= 1) {
                LinkedList<T> newList = new LinkedList<>();
                for(JsonElement curChild : jsonArray) {
                    newList.add(gson.fromJson(curChild, elementClass));
                }
                return newList;
            } else {
                return new LinkedList<>();
            }
        } else {
            throw new RuntimeException("Not an array.");
        }
    }

    /**
     * Same as parseLinkedList, but returns an ArrayList presized to the element count.
     */
    @Override
    public <T> List<T> parseList(String json, Class<T> elementClass) {
        JsonElement parsed = parser.parse(json);
        if(parsed instanceof JsonArray) {
            JsonArray jsonArray = (JsonArray)parsed;
            if(jsonArray.size() >= 1) {
                List<T> newList = new ArrayList<>(jsonArray.size());
                for(JsonElement curChild : jsonArray) {
                    newList.add(gson.fromJson(curChild, elementClass));
                }
                return newList;
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new RuntimeException("Not an array.");
        }
    }

    @Override
    public app.json.JsonArrayNode parseArray(String json) {
        JsonElement parsed = parser.parse(json);
        if(parsed instanceof JsonArray) {
            return new JsonArrayNode(parsed.getAsJsonArray());
        } else {
            throw new RuntimeException("Unexpected json type");
        }
    }

    /**
     * Null input gives null; otherwise one value is read, and nothing but whitespace may follow
     * it.
     */
    @Override
    public <T> T parseObject(String json, Class<T> clazz) {
        Object result;
        if(json == null) {
            result = null;
        } else {
            JsonReader reader = new JsonReader(new StringReader(json));
            result = gson.fromJson(reader, clazz);
            // When the read value is null, the trailing-content check is skipped.
            if(result != null) {
                try {
                    // Rejects two values back to back instead of ignoring the second; a malformed
                    // tail surfaces as JsonSyntaxException.
                    if(reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonIOException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
        }
        // primitive classes are swapped for their wrapper types before casting
        // For int.class the Integer wrapper does the cast, since a primitive class cannot cast a
        // boxed value.
        return Primitives.wrap(clazz).cast(result);
    }

    /**
     * Only an object root is accepted; an array or primitive root throws RuntimeException.
     */
    @Override
    public app.json.JsonObjectNode parseTree(String json) {
        JsonElement parsed = parser.parse(json);
        if(parsed instanceof JsonObject) {
            return new JsonObjectNode(parsed.getAsJsonObject());
        } else {
            throw new RuntimeException("Unexpected json type");
        }
    }
}
