package app.json.tree;

import com.velledex.agent.messaging.model.ConfigurationSettings;

import app.json.JsonParser;
import app.json.tree.mapping.AccountFieldNamingStrategy;
import app.json.tree.mapping.ConfigurationSettingsDeserializer;
import app.logging.LoggerProvider;
import f.e.d.f_2;
import f.e.d.g0.t;
import f.e.d.l_2;
import f.e.d.n;
import f.e.d.o;
import f.e.d.p;
import f.e.d.q;
import f.e.d.r;
import f.e.d.u;
import f.e.d.v;
import f.e.d.z;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * One shared parser and configured serializer instance serve every call on this mapper.
 */
public class GsonJsonMapper implements JsonParser {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.logConfigurator.getLogger(GsonJsonMapper.class.getSimpleName());

    public f_2 gson;
    public final v parser = new v();

    public GsonJsonMapper() {
        l_2 gsonBuilder = new l_2();
        gsonBuilder.b(ConfigurationSettings.class, new ConfigurationSettingsDeserializer());
        gsonBuilder.c = new AccountFieldNamingStrategy();
        // Dates are read as numeric epoch milliseconds, e.g. 86400000 becomes one day after the
        // epoch.
        gsonBuilder.b(Date.class, new p() {
            @Override
            public Date a(q json, Type typeOfT, o context) throws u {
                return new Date(json.i().l());
            }
        });
        // This pattern applies to date output formatting; the adapter above handles reading.
        gsonBuilder.h = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        gsonBuilder.g = true;
        gson = gsonBuilder.a();
    }

    @Override
    public String toJson(Object value) {
        return gson.g(value);
    }

    @Override
    public <T> LinkedList<T> parseLinkedList(String json, Class<T> elementClass) {
        q parsed = parser.b(json);
        if(parsed instanceof n) {
            n jsonArray = (n)parsed;
            // An empty array skips element conversion and yields a new empty list.
            if(jsonArray.size() >= 1) {
                LinkedList<T> newList = new LinkedList<>();
                // elements are prepended, so the list holds them in reverse array order
                for(q curChild : jsonArray) {
                    // For [a, b, c] the result is c, b, a.
                    newList.addFirst(gson.b(curChild, elementClass));
                }
                return newList;
            } else {
                return new LinkedList<>();
            }
        } else {
            // A top-level object or primitive is rejected rather than wrapped as a one-item list.
            throw new RuntimeException("Not an array.");
        }
    }

    @Override
    public <T> List<T> parseList(String json, Class<T> elementClass) {
        q parsed = parser.b(json);
        if(parsed instanceof n) {
            n jsonArray = (n)parsed;
            if(jsonArray.size() >= 1) {
                List<T> newList = new ArrayList<>(jsonArray.size());
                for(q curChild : jsonArray) {
                    newList.add(gson.b(curChild, elementClass));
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
        q parsed = parser.b(json);
        if(parsed instanceof n) {
            return new JsonArrayNode(parsed.g());
        } else {
            throw new RuntimeException("Unexpected json type");
        }
    }

    @Override
    public <T> T parseObject(String json, Class<T> clazz) {
        Object result;
        // A null input maps to a null result instead of throwing.
        if(json == null) {
            result = null;
        } else {
            f.e.d.i0.a reader = new f.e.d.i0.a(new StringReader(json));
            result = gson.c(reader, clazz);
            if(result != null) {
                try {
                    // Trailing content after the first value is rejected, e.g. "{}{}" fails here.
                    if(reader.b0() != f.e.d.i0.b.END_DOCUMENT) {
                        throw new r("JSON document was not fully consumed.");
                    }
                } catch (f.e.d.i0.d_2 e) {
                    throw new z(e);
                } catch (IOException e) {
                    throw new r(e);
                }
            }
        }
        // primitive classes are swapped for their wrapper types before casting
        Map wrapperTypes = t.a;
        Class wrapperType = (Class) wrapperTypes.get(clazz);
        // For int.class the Integer wrapper does the cast, since a primitive class cannot cast a
        // boxed value.
        return (T) (wrapperType != null ? wrapperType : clazz).cast(result);
    }

    @Override
    public app.json.JsonObjectNode parseTree(String json) {
        q parsed = parser.b(json);
        if(parsed instanceof f.e.d.t) {
            return new JsonObjectNode(parsed.h());
        } else {
            throw new RuntimeException("Unexpected json type");
        }
    }
}
