/*
 * Builds Java objects from org.json trees by reflection. readObject creates the target class with
 * its no-arg constructor, gathers every field of it and its superclasses through collectFields,
 * and skips static, final and runtime shadow fields. Nested object fields recurse into readObject;
 * every other field goes through readField, which switches on the JsonUtils type ordinal to pick
 * the matching getter. Missing or null keys fall back to defaultValue, which prefers what the
 * freshly built parent already holds. readArray fills lists, and fieldKey supplies an alternate
 * key for Account fields.
 */
package app.json;

import com.velledex.agent.messaging.model.Account;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import app.logging.LoggerProvider;
import app.setup.auth.JsonUtils;

public class ReflectiveJsonMapper {

    /**
     * Shared logger for conversion failures in readField and field lookup failures in
     * defaultValue.
     */
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ReflectiveJsonMapper.class.getSimpleName());

    // Names of shadow fields that the runtime adds to classes.
    public static final String[] ignoredFieldNames = {"shadow$_klass_", "shadow$_monitor_"};


    /**
     * Appends the declared fields of clazz and then of each superclass in turn, so subclass fields
     * come before inherited ones. The list passed in is mutated and also returned. Fields of every
     * visibility and modifier are included; readObject does the filtering.
     */
    public static List<Field> collectFields(List<Field> fields, Class<?> clazz) {
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        Class<?> superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            collectFields(fields, superClazz);
        }
        return fields;
    }


    /**
     * Alternate JSON key, tried by readField only when the field's own name is null or absent.
     * Only fields declared by Account are rewritten: '_isActive' becomes 'active' (prefix dropped,
     * next letter lowercased) and '_name' becomes 'name'. The '_is' test must come first because
     * such names also start with '_'. Every other field returns its name unchanged, which
     * readField reads as "no alternate".
     */
    public final String fieldKey(Field f) {
        String fieldName = f.getName();
        if (Account.class.equals(f.getDeclaringClass())) {
            if (fieldName.startsWith("_is")) {
                String s = fieldName.substring(3);
                fieldName = s.substring(0,1).toLowerCase() + s.substring(1);
            } else if (fieldName.startsWith("_")) {
                fieldName = fieldName.substring(1);
            }
        }
        return fieldName;
    }


    /**
     * Converts a JSONArray into an ArrayList. The element type is typ, or when typ is null the
     * first type argument of the field's generic type (List<Foo> gives Foo), or Object for a raw
     * field. That type argument must be a plain class for the cast to succeed. A null array yields
     * an empty list.
     */
    public ArrayList<Object> readArray(final JSONArray array, final Field fieldType, Class<?> typ) throws JSONException, InstantiationException, IllegalAccessException, IOException {
        fieldType.setAccessible(true);
        if (typ == null) { // Takes care of Generics
            if (fieldType.getGenericType() instanceof ParameterizedType) {
                typ = (Class<?>) ((ParameterizedType) fieldType.getGenericType()).getActualTypeArguments()[0];
            } else {
                typ = Object.class;
            }
        }
        JsonUtils.fieldTypeOf(typ);
        final ArrayList<Object> value = new ArrayList<Object>();
        Object o;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element instance is built only for items that are not scalars, so scalar
                // items do not need the element type to have a no-arg constructor.
                // Nested JSON objects are mapped recursively into the element type. Scalars are
                // matched by the JsonUtils type of their runtime class.
                if (array.get(i) instanceof JSONObject) {
                    value.add(readObject(array.getJSONObject(i), typ));
                } else {
                    Class<?> arrayItemClass = array.get(i).getClass();
                    // The ordinal of the item's runtime class picks which JSONArray getter reads
                    // it, so a scalar element's stored type follows the parsed JSON value rather
                    // than typ.
                    int jsonItemTypeIndex = JsonUtils.fieldTypeOf(arrayItemClass).ordinal();
                    switch (jsonItemTypeIndex) {
                        case 20:
                        case 26:
                            value.add(array.getInt(i));
                            break;
                        case 23:
                        case 29:
                            value.add(array.getDouble(i));
                            break;
                        case 30:
                        case 31:
                            value.add(array.getBoolean(i));
                            break;
                        case 16:
                            value.add(array.getString(i));
                            break;
                        case 21:
                        case 27:
                            value.add(array.getLong(i));
                            break;
                        default:
                            // Other item types are stored as a fresh instance of the element type
                            o = typ.newInstance();
                            value.add(o);
                            break;
                    }
                }
            }
        }
        return value;
    }


    /**
     * clazz needs an accessible no-arg constructor. The instance built here is the parent whose
     * constructor-set values defaultValue falls back on. Fields are processed in collectFields
     * order, subclass first. Reflection and JSON exceptions propagate to the caller.
     */
    public final Object readObject(JSONObject reader, Class<?> clazz) throws InstantiationException, IllegalAccessException, IOException, JSONException {
        Class<?> typ;
        Object parent = clazz.newInstance();
        JsonFieldType jsonFieldType;
        Field field;

        List<Field> allFields = new LinkedList<>();
        collectFields(allFields, parent.getClass());
        for (Field tmpField : allFields) {
            field = tmpField;
            field.setAccessible(true);

            // Static, final and ignored runtime fields are never assigned. Final fields keep their
            // constructor values.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                    || Arrays.asList(ignoredFieldNames).contains(field.getName())) {
                continue;
            }
            typ = field.getType();
            jsonFieldType = JsonUtils.fieldTypeOf(typ);
            field.setAccessible(true);
            // Nested object fields are looked up only under the field's own name, never the
            // fieldKey alternate. A null or absent key sets the field to null rather than keeping
            // a constructor value.
            if (jsonFieldType.equals(JsonFieldType.OBJECT)) {
                if (reader.isNull(field.getName())) {
                    field.set(parent, null);
                    continue;
                }
                typ.newInstance();
                // The stored value must be a JSONObject; any other JSON type fails the cast.
                field.set(parent, readObject((JSONObject) reader.get(field.getName()), field.getType()));
            } else {
                // The field is always assigned. For a field declared on the concrete class, the
                // fallback is the parent's current value, so assigning it changes nothing. For an
                // inherited field, the fallback is the type default, which replaces whatever the
                // constructor stored.
                Object value = readField(reader, parent, field, jsonFieldType);
                field.set(parent, value);
            }
        }
        return parent;
    }

    /**
     * Looks up the field's own name first. If that is null or absent, it retries with fieldKey's
     * alternate, and returns defaultValue when there is no alternate or the alternate is also
     * null. Any exception during this lookup also yields the default. The switch then reads the
     * value by the JsonUtils type ordinal.
     */
    public Object readField(JSONObject reader, Object parent, Field field, JsonFieldType jsonType) throws IOException, IllegalAccessException, InstantiationException, JSONException {
        Object o;
        JSONArray array;
        JSONObject objectData;

        int tmpFieldType;
        Object value = null;
        String fn = field.getName();

        try {
            if (reader.isNull(fn)) {
                fn = fieldKey(field);
                // Equal names mean fieldKey found no alternate, so a second lookup would only
                // repeat the first.
                if (fn.equals(field.getName()) || reader.isNull(fn)) {
                    return defaultValue(jsonType, parent, field);
                }
            }
        } catch (Exception e) {
            return defaultValue(jsonType, parent, field);
        }

        switch (jsonType.ordinal()) {

            // These ordinals swallow a getInt failure and return null, while the next branch
            // returns 0. The long, double, float and boolean branches below follow the same split:
            // one ordinal of each pair gives null on failure, the other gives zero or false.
            case 18:
            case 19:
            case 20:
                try {
                    value = reader.getInt(fn);
                } catch (JSONException e) {
                }
                break;
            case 26:
                try {
                    value = reader.getInt(fn);
                } catch (JSONException e) {
                    value = 0;
                }
                break;
            case 21:
                try {
                    value = reader.getLong(fn);
                } catch (JSONException e) {
                }
                break;
            case 27:
                try {
                    value = reader.getLong(fn);
                } catch (JSONException e) {
                    value = 0L;
                }
                break;
            case 22:
            case 23:
                try {
                    value = reader.getDouble(fn);
                } catch (JSONException e) {
                }
                break;
            case 28:
                try {
                    // The double is narrowed to float, so digits beyond float precision are lost;
                    // for example 0.1 becomes 0.1f.
                    value = (float) reader.getDouble(fn);
                } catch (JSONException e) {
                    value = 0.0f;
                }
                break;
            case 29:
                try {
                    value = reader.getDouble(fn);
                } catch (JSONException e) {
                    value = 0.0;
                }
                break;
            // A value parsed as another type is converted through its string form; for example a
            // Double 1.5 gives BigDecimal 1.5. Text that does not parse is logged and replaced by
            // zero. The BigInteger branch below works the same way.
            case 25:
                o = reader.get(fn);
                if (o instanceof BigDecimal) {
                    value = (BigDecimal) o;
                } else {
                    try {
                        value = new BigDecimal(o.toString());
                    } catch (Exception e) {
                        log.error("JSONObject[{}] could not be converted to BigDecimal.", fn);
                        value = new BigDecimal(0);
                    }
                }
                break;
            case 24:
                o = reader.get(fn);
                if (o instanceof BigInteger) {
                    value = (BigInteger) o;
                } else {
                    try {
                        value = new BigInteger(o.toString());
                    } catch (Exception e) {
                        log.error("JSONObject[{}] could not be converted to BigInteger.", fn);
                        value = BigInteger.valueOf(0);
                    }
                }
                break;
            case 30:
                try {
                    value = reader.getBoolean(fn);
                } catch (JSONException e) {
                    value = null;
                }
                break;
            case 31:
                try {
                    value = reader.getBoolean(fn);
                } catch (JSONException e) {
                    value = false;
                }
                break;
            case 16:
                value = reader.getString(fn);
                break;
            case 17:
                throw new UnsupportedOperationException("Not implemented");
            case 32:
                throw new UnsupportedOperationException("Not implemented");
            // Builds the field's declared type from a nested JSONObject by recursing into
            // readObject. Unlike the object branch in readObject, the key here may be the fieldKey
            // alternate.
            case 40:
                objectData = (JSONObject) reader.get(fn);
                value = readObject(objectData, field.getType());
                break;
            // The result is a HashMap with string keys. Values that map to the listed scalar
            // ordinals are kept as parsed; anything else becomes a new instance of the value type.
            // The value type comes from the second type argument, or Object for a raw map.
            // newInstance runs for every entry, so the value type needs a no-arg constructor even
            // when all values are scalars.
            case 1:
                JSONObject jsonObject = (JSONObject) reader.get(fn);
                Class<?> mapValuesTyp = Object.class;
                if (field.getGenericType() instanceof ParameterizedType) {
                    mapValuesTyp = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                }
                HashMap<String, Object> map = new HashMap<>();
                for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                    String key;
                    key = (String) iterator.next();
                    o = jsonObject.get(key);
                    Object ho = mapValuesTyp.newInstance();
                    tmpFieldType = JsonUtils.fieldTypeOf(o.getClass()).ordinal();
                    // Scalar JSON values are kept as read; anything else becomes a fresh instance of the value type
                    switch (tmpFieldType) {
                        case 16:
                        case 20:
                        case 21:
                        case 23:
                        case 26:
                        case 27:
                        case 29:
                        case 30:
                        case 31:
                            break;
                        default:
                            o = ho;
                    }

                    map.put(key, o);
                }
                value = map;
                break;
            // The element type is resolved inside readArray from the field's generic argument.
            case 2:
                array = (JSONArray) reader.get(fn);
                value = readArray(array, field, null);
                break;
            case 3:
                throw new UnsupportedOperationException("Not implemented");
            // The first element decides the Java array class, except that STRING_ARRAY forces
            // strings. A later element that maps to another group then fails the cast. For
            // example, [1, 2.5] creates an Integer[] at index 0, and 2.5 then fails the cast to
            // Double[]. An empty JSON array leaves value null.
            case 4:
            case 15:
                array = (JSONArray) reader.get(fn);
                value = null;
                for (int ix = 0; ix < array.length(); ix++) {
                    // A String[] field reads every element as a string; any other array takes its
                    // type from the element, as in readArray.
                    switch ((jsonType == JsonFieldType.STRING_ARRAY ? JsonFieldType.STRING
                            : JsonUtils.fieldTypeOf(array.get(ix).getClass())).ordinal()) {
                        case 20:
                        case 26:
                            if (value == null) {
                                value = new Integer[array.length()];
                            }
                            ((Integer[]) value)[ix] = array.getInt(ix);
                            break;
                        case 21:
                        case 27:
                            if (value == null) {
                                value = new Long[array.length()];
                            }
                            ((Long[]) value)[ix] = array.getLong(ix);
                            break;
                        case 23:
                        case 29:
                            if (value == null) {
                                value = new Double[array.length()];
                            }
                            ((Double[]) value)[ix] = array.getDouble(ix);
                            break;
                        case 30:
                        case 31:
                            if (value == null) {
                                value = new Boolean[array.length()];
                            }
                            ((Boolean[]) value)[ix] = array.getBoolean(ix);
                            break;
                        case 16:
                            if (value == null) {
                                value = new String[array.length()];
                            }
                            ((String[]) value)[ix] = array.getString(ix);
                            break;
                        default:
                            throw new IllegalStateException("Unhandled type " + jsonType);
                    }
                }
                break;
            // Boxed and primitive array branches read every element with the getter of the target
            // type. A non-convertible element throws JSONException to the caller.
            case 5:
                array = (JSONArray) reader.get(fn);
                Integer[] ivalue = new Integer[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    ivalue[ix] = array.getInt(ix);
                }
                value = ivalue;
                break;
            case 6:
                array = (JSONArray) reader.get(fn);
                Long[] longValues = new Long[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    longValues[ix] = array.getLong(ix);
                }
                value = longValues;
                break;
            case 8:
                array = (JSONArray) reader.get(fn);
                Boolean[] bvalue = new Boolean[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    bvalue[ix] = array.getBoolean(ix);
                }
                value = bvalue;
                break;
            case 7:
                array = (JSONArray) reader.get(fn);
                Double[] dvalue = new Double[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    dvalue[ix] = array.getDouble(ix);
                }
                value = dvalue;
                break;
            // When the key is missing, defaultValue supplies an empty array for these primitive
            // array ordinals instead of null, unless the parent field already holds a value.
            case 9:
                array = (JSONArray) reader.get(fn);
                int[] pivalue = new int[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    pivalue[ix] = array.getInt(ix);
                }
                value = pivalue;
                break;
            case 10:
                array = (JSONArray) reader.get(fn);
                long[] lvalue = new long[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    lvalue[ix] = array.getLong(ix);
                }
                value = lvalue;
                break;
            case 11:
                array = (JSONArray) reader.get(fn);
                double[] pdvalue = new double[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    pdvalue[ix] = array.getDouble(ix);
                }
                value = pdvalue;
                break;
            case 12:
                array = (JSONArray) reader.get(fn);
                boolean[] pbvalue = new boolean[array.length()];
                for (int ix = 0; ix < array.length(); ix++) {
                    pbvalue[ix] = array.getBoolean(ix);
                }
                value = pbvalue;
                break;
            case 13:
                throw new UnsupportedOperationException("Not implemented");
            case 14:
                throw new UnsupportedOperationException("Not implemented");
            // The number is taken as milliseconds since the epoch.
            case 34:
                Long ldate = reader.getLong(fn);
                value = new Date(ldate);

                break;
            case 35:
                // Calendar.getInstance uses the default time zone and locale; only the instant is
                // set from the JSON millisecond value.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(reader.getLong(fn));
                value = cal;
                break;
            case 36:
                // This field type is translated with a file-name string.
                String filename = reader.getString(fn);
                value = new File(filename);
                break;
            // Any JSON value, including a nested object or array, is kept as its toString text.
            case 37:
                value = reader.get(fn).toString();
                break;
            case 38:
                value = reader.get(fn).toString();
                break;
            // The JSON content is not read here; the value is the name of the field's declared
            // type.
            case 39:
                value = field.getType().getName();
                break;
            // Enum constants are matched by exact, case-sensitive name. An unknown name makes
            // Enum.valueOf throw IllegalArgumentException.
            case 33:
                String evalue = reader.getString(fn);
                value = null;
                if (evalue != null) {
                    value = Enum.valueOf((Class) field.getType(), evalue);
                }
                break;
            case 0:
                value = null;
                break;
            // Any ordinal without a branch fails with the type and the parent class name in the
            // message.
            default:
                throw new IllegalStateException(String.format("Unsupported type: %s (%s)", jsonType, parent.getClass().getName()));
        }
        return value;
    }


    /**
     * Starts from zero or false for the listed scalar ordinals, an empty array for the primitive
     * array ordinals, and null for everything else. It then replaces that with the value the
     * parent currently holds in the field. getDeclaredField searches only the parent's own class,
     * so inherited fields raise NoSuchFieldException, are logged, and keep the type default. For a
     * field declared on that class, the parent's value always wins, even null: an int field
     * initialised to 5 stays 5, and a List field left unset stays null.
     */
    public final Object defaultValue(JsonFieldType typ, Object parent, Field field) {
        Object defaultValue;

        switch (typ.ordinal()) {
            case 31:
                defaultValue = false;
                break;
            case 26:
                defaultValue = 0;
                break;
            case 27:
                defaultValue = 0L;
                break;
            case 28:
                defaultValue = 0.0f;
                break;
            case 29:
                defaultValue = 0.0;
                break;
            case 9:
                defaultValue = new int[0];
                break;
            case 10:
                defaultValue = new long[0];
                break;
            case 12:
                defaultValue = new boolean[0];
                break;
            case 11:
                defaultValue = new double[0];
                break;
            default:
                defaultValue = null;
        }
        try {
            Field parentField = parent.getClass().getDeclaredField(field.getName());
            parentField.setAccessible(true);
            try {
                defaultValue = parentField.get(parent);
            } catch (IllegalAccessException e) {
                log.warn("returnDefaultValue IllegalAccessException field={}, class={}", parentField.getName(), parent.getClass());
            }
        } catch (NoSuchFieldException e) {
            log.warn("returnDefaultValue NoSuchFieldException field={}, class={}", field.getName(), parent.getClass());
        }
        return defaultValue;
    }

}
