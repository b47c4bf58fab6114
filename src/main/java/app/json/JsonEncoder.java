/*
 * Serializes Java values into JSON text appended to one StringBuilder held in a shared
 * EncoderState. Each value is classified by JsonUtils.fieldTypeOf into a JsonFieldType, and
 * writeValue or writeObject switches on that type's ordinal to pick a writer. Containers recurse
 * back through writeValue for their elements. Objects are walked reflectively over their declared
 * non-static fields, each emitted as a name/value pair. Each opened brace or bracket pushes a
 * counter onto the state stack and its close pops it, and writeName uses the top counter to decide
 * whether a comma must precede the next key.
 */
package app.json;

import app.setup.auth.JsonUtils;
import app.util.FormatHelper;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JsonEncoder {

    /**
     * Shared by every writer; all methods append to state.buffer, so one encoder instance
     * accumulates a single output across calls.
     */
    public EncoderState state = null;

	/**
	 * Creates the buffer that EncoderState leaves null, so every writer has something to append
	 * to.
	 */
	public JsonEncoder() {
        state = new EncoderState();
        state.buffer = new StringBuilder();
    }

    /**
     * Always throws IllegalStateException naming the category and the value's runtime class; value
     * must be non-null because getClass is called on it.
     */
    public void unsupportedType(final JsonFieldType fieldType, final Object value) {
        throw new IllegalStateException(
            String.format("Unsupported type: %s (%s)", fieldType, value.getClass().getName()));
    }

    /**
     * Writes [a,b,...] with a comma after every element except the last, so a length-0 array gives
     * [] and a length-3 array gives two commas.
     */
    public final void writeBooleanArray(final Boolean[] array) {
        beginArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            writeBoolean(array[i]);
            if (i < size - 1) {
                writeComma();
            }
        }
        endArray();
    }

    /**
     * Appends the bare literal true or false, never quoted.
     */
    public void writeBoolean(Boolean t) {
        state.buffer.append(t ? "true" : "false");
    }

    /**
     * Unlike writeList, commas are placed by a first-element flag because a Collection has no
     * index; each element's category comes from its runtime class, not a declared type.
     */
    public final void writeCollection(final Collection<?> col) throws IOException, IllegalAccessException {
        beginArray();
        boolean first = true;
        for (Object item : col) {
            if (!first) {
                writeComma();
            }
            first = false;
            Class<?> fieldType = item.getClass();
            JsonFieldType fieldFieldType = JsonUtils.fieldTypeOf(fieldType);
            writeValue(item, fieldFieldType);
        }
        endArray();
    }

    public void writeComma() {
        state.buffer.append(",");
    }

    /**
     * Dates become their epoch millisecond count as a bare number, e.g. the epoch itself gives 0;
     * no quoting or date formatting is applied.
     */
    public final void writeDate(final Date date) {
        writeLong(date.getTime());
    }

    /**
     * Uses Double's string form, so 1e10 is written as 1.0E10 and 2 as 2.0.
     */
    public final void writeDouble(Double t) {
        String str = String.valueOf(t);
        state.buffer.append(str);
    }

    /**
     * Pops the counter pushed by beginArray; each beginArray needs exactly one endArray, or the
     * stack drifts and comma decisions in an enclosing object go wrong.
     */
    public void endArray() {
        state.buffer.append("]");
        state.stack.remove(state.topIndex());
    }

    /**
     * Decides the leading comma from the innermost counter: it starts at rootIndex (-1), so the
     * first key sees -1, gets no comma and bumps it to 0, and every later key sees 0 or more and
     * is preceded by a comma. With an empty stack topIndex is -1 and get throws, so an object or
     * map must have pushed its counter first.
     */
    public void writeName(String name) {
        Integer top = state.stack.get(state.topIndex());
        if (top > state.rootIndex) {
            writeComma();
        }
        top = state.stack.get(state.topIndex());
        state.stack.set(state.topIndex(), top + 1);
        // The key is passed through JsonUtils.escape and framed with quotes and a colon; the value
        // is left to the caller.
        FormatHelper.appendAll(state.buffer, "\"", JsonUtils.escape(name), "\"", ":");
    }

    /**
     * Same comma layout as writeBooleanArray, each element rendered with Integer.toString.
     */
    public final void writeIntegerArray(final Integer[] array) {
        beginArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            writeInteger(array[i]);
            if (i < size - 1) {
                writeComma();
            }
        }
        endArray();
    }

    public void writeInteger(Integer t) {
        String str = Integer.toString(t);
        state.buffer.append(str);
    }

    /**
     * Iterates by index rather than by iterator, writing null elements as JSON null and
     * dispatching the rest on their runtime class.
     */
    public void writeList(final List<?> list) throws IOException, IllegalAccessException {
        beginArray();
        final int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            final Object item = list.get(i);
            if (item == null) {
                writeNull();
            }
            else {
                Class<?> fieldType = item.getClass();
                JsonFieldType fieldFieldType = JsonUtils.fieldTypeOf(fieldType);
                writeValue(item, fieldFieldType);
            }
            // The comma test uses the index, so a null element in the last position still gets no
            // comma after it.
            if (i < listSize - 1) {
                writeComma();
            }
        }
        endArray();
    }

    public final void writeLongArray(final Long[] array) {
        beginArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            writeLong(array[i]);
            if (i < size - 1) {
                writeComma();
            }
        }
        endArray();
    }

    /**
     * Bare decimal digits from Long.toString; writeDate also ends here.
     */
    public void writeLong(Long t) {
        String str = Long.toString(t);
        state.buffer.append(str);
    }

    /**
     * Pushes a fresh counter so writeName emits a comma before every key but the first of this
     * map, and pops it after the closing brace; nested maps and objects get their own counters, so
     * their keys don't disturb this one's commas.
     */
    public void writeMap(final Map<?, ?> map) throws IOException, IllegalAccessException {
        state.stack.add(state.rootIndex);
        state.buffer.append("{");
        if (!map.isEmpty()) {
            final int mapSize = map.size();
            // Entries follow the map's own iteration order; an empty map skips the loop and gives
            // {}.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                // Non-String keys are stringified, e.g. an Integer key 7 becomes "7", and a null
                // key becomes "null" through String.valueOf.
                String keyStr = key instanceof String ? (String)key : String.valueOf(key);
                writeName(keyStr);
                Object value = entry.getValue();
                // Map values are dispatched by runtime class; a null value still gets its key,
                // written as key:null.
                if (value == null) {
                    writeNull();
                }
                else {
                    Class<?> fieldType = value.getClass();
                    JsonFieldType fieldFieldType = JsonUtils.fieldTypeOf(fieldType);
                    writeValue(value, fieldFieldType);
                }
            }
        }
        state.buffer.append("}");
        state.stack.remove(state.topIndex());
    }

    public void writeNull() {
        state.buffer.append("null");
    }

    /**
     * Null elements are written as JSON null. Each other element is dispatched by its runtime
     * class, as in writeList.
     */
    public final void writeObjectArray(final Object[] array) throws IOException, IllegalAccessException {
        beginArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            final Object item = array[i];
            if (item == null) {
                writeNull();
            }
            else {
                writeValue(item, JsonUtils.fieldTypeOf(item.getClass()));
            }
            if (i < size - 1) {
                writeComma();
            }
        }
        endArray();
    }

    /**
     * Returns right after writing null so no counter is pushed for a null object, keeping pushes
     * and pops balanced.
     */
    public final void writeObject(Object writable) throws IllegalAccessException, IOException {
        if (writable == null) {
            writeNull();
            return;
        }
        // Counter for this object's field names; writeName increments it, and it is popped after
        // the closing brace.
        state.stack.add(state.rootIndex);
        state.buffer.append("{");
        if (writable == null) {
            writeNull();
        }
        else {
            // getDeclaredFields covers only fields declared by the runtime class itself, not
            // inherited ones, and the reflection API guarantees no particular order, so key order
            // in the output follows whatever order it returns.
            Class<?> clazz = writable.getClass();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                // Made accessible before reading so private fields can be read by field.get;
                // static fields are made accessible too but then skipped.
                field.setAccessible(true);
                if (!Modifier.isStatic(field.getModifiers())) {
                    Class<?> fieldType = field.getType();
                    // Unlike writeList and writeMap, the category comes from the field's declared
                    // type, so a field declared as Object holding a String is classified as
                    // whatever fieldTypeOf returns for Object.
                    JsonFieldType fieldFieldType = JsonUtils.fieldTypeOf(fieldType);
                    String fieldName = field.getName();
                    // field.get boxes primitive values, which is why primitive int or boolean
                    // fields can be cast to Number or Boolean in the cases below.
                    Object fieldValue = field.get(writable);
                    if (fieldValue == null) {
                        // A null field is still emitted, as name:null, through writeStringField's
                        // null branch.
                        writeStringField(fieldName, null);
                    }
                    else {
                        // case labels are JsonFieldType ordinals
                        switch (fieldFieldType.ordinal()) {
                            // Category 0 writes the value's toString as a quoted string; if that
                            // text is "null" it becomes bare null.
                            case 0:
                                writeName(fieldName);
                                writeString(fieldValue.toString());
                                break;
                            // writeMap pushes its own counter, so commas between the map's keys
                            // are independent of this object's field counter.
                            case 1: {
                                Map<?, ?> map = (Map<?, ?>)fieldValue;
                                writeName(fieldName);
                                writeMap(map);
                                break;
                            }
                            // Inlines writeList's loop: null items become null, the rest are
                            // dispatched on their runtime class, and commas follow the index.
                            case 2: {
                                List<?> lst = (List<?>)fieldValue;
                                writeName(fieldName);
                                beginArray();
                                final int listSize = lst.size();
                                for (int i = 0; i < listSize; i++) {
                                    final Object item = lst.get(i);
                                    if (item == null) {
                                        writeNull();
                                    }
                                    else {
                                        Class<?> fieldType_ = item.getClass();
                                        JsonFieldType fieldFieldType_ = JsonUtils.fieldTypeOf(fieldType_);
                                        writeValue(item, fieldFieldType_);
                                    }
                                    if (i < listSize - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            case 3: {
                                Collection<?> col = (Collection<?>)fieldValue;
                                writeName(fieldName);
                                writeCollection(col);
                                break;
                            }
                            // Elements are dispatched by runtime class inside writeObjectArray.
                            case 4: {
                                Object[] array = (Object[])fieldValue;
                                writeName(fieldName);
                                writeObjectArray(array);
                                break;
                            }
                            case 5: {
                                Integer[] integers = (Integer[])fieldValue;
                                writeName(fieldName);
                                writeIntegerArray(integers);
                                break;
                            }
                            case 6: {
                                Long[] longs = (Long[])fieldValue;
                                writeName(fieldName);
                                writeLongArray(longs);
                                break;
                            }
                            // Boxed Double arrays get an inline loop in the same comma layout,
                            // each element written unquoted by writeDouble.
                            case 7: {
                                Double[] doubles = (Double[])fieldValue;
                                writeName(fieldName);
                                beginArray();
                                int doubleCount = doubles.length;
                                for (int i = 0; i < doubleCount; i++) {
                                    writeDouble(doubles[i]);
                                    if (i < doubleCount - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            case 8: {
                                Boolean[] bools = (Boolean[])fieldValue;
                                writeName(fieldName);
                                writeBooleanArray(bools);
                                break;
                            }
                            // Primitive int, long, double and boolean arrays have no dedicated
                            // writer, so each gets an inline loop with the
                            // comma-after-all-but-last rule, elements autoboxed into the boxed
                            // writers.
                            case 9: {
                                int[] ints = (int[])fieldValue;
                                writeName(fieldName);
                                beginArray();
                                int intCount = ints.length;
                                for (int i = 0; i < intCount; i++) {
                                    writeInteger(ints[i]);
                                    if (i < intCount - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            case 10: {
                                long[] longTemp = (long[])fieldValue;
                                writeName(fieldName);
                                beginArray();
                                int longCount = longTemp.length;
                                for (int i = 0; i < longCount; i++) {
                                    writeLong(longTemp[i]);
                                    if (i < longCount - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            case 11: {
                                double[] dbls = (double[])fieldValue;
                                writeName(fieldName);
                                beginArray();
                                int dblCount = dbls.length;
                                for (int i = 0; i < dblCount; i++) {
                                    writeDouble(dbls[i]);
                                    if (i < dblCount - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            case 12: {
                                boolean[] booleans = (boolean[])fieldValue;
                                writeName(fieldName);
                                beginArray();
                                int boolCount = booleans.length;
                                for (int i = 0; i < boolCount; i++) {
                                    writeBoolean(booleans[i]);
                                    if (i < boolCount - 1) {
                                        writeComma();
                                    }
                                }
                                endArray();
                                break;
                            }
                            // A char array field is written as one quoted string of its
                            // characters, e.g. {'h','i'} gives "hi".
                            case 13:
                                writeStringField(fieldName, new String((char[])fieldValue));
                                break;
                            case 14: {
                                byte[] bytes = (byte[])fieldValue;
                                throw new UnsupportedOperationException("Not implemented");
                            }
                            // writeStringField writes the name itself, so these cases don't call
                            // writeName first; calling both would emit the key twice.
                            case 16:
                                writeStringField(fieldName, (String)fieldValue);
                                break;
                            case 17:
                                writeStringField(fieldName, ((CharSequence)fieldValue).toString());
                                break;
                            // Converted with Number.intValue and appended as bare digits, the same
                            // output writeInteger would give.
                            case 18:
                            case 19:
                            case 20:
                            case 26: {
                                Integer t = ((Number)fieldValue).intValue();
                                writeName(fieldName);
                                String str = Integer.toString(t);
                                state.buffer.append(str);
                                break;
                            }
                            case 21:
                            case 27: {
                                Long t = ((Number)fieldValue).longValue();
                                writeName(fieldName);
                                String str = Long.toString(t);
                                state.buffer.append(str);
                                break;
                            }
                            // Unlike writeValue and the Double[] case, single double values in
                            // object fields are written quoted, e.g. 1.5 becomes "1.5".
                            case 22:
                            case 23:
                            case 28:
                            case 29: {
                                Double t = ((Number)fieldValue).doubleValue();
                                writeName(fieldName);
                                if (t == null) {
                                    writeNull();
                                }
                                else {
                                    writeString(String.valueOf(t));
                                }
                                break;
                            }
                            // BigInteger and BigDecimal fields are likewise quoted here, e.g.
                            // "12345", whereas writeValue emits them bare.
                            case 24: {
                                BigInteger num = (BigInteger)fieldValue;
                                writeName(fieldName);
                                writeString(String.valueOf(num));
                                break;
                            }
                            case 25: {
                                BigDecimal dec = (BigDecimal)fieldValue;
                                writeName(fieldName);
                                writeString(String.valueOf(dec));
                                break;
                            }
                            // Boolean fields arrive boxed from field.get and are written as bare
                            // true or false.
                            case 30:
                            case 31: {
                                Boolean t = ((Boolean) fieldValue).booleanValue();
                                writeName(fieldName);
                                state.buffer.append(t ? "true" : "false");
                                break;
                            }
                            // The value's String.valueOf text is written as a quoted string by
                            // writeStringField.
                            case 32:
                                writeStringField(fieldName, String.valueOf(fieldValue));
                                break;
                            // Enums use toString, which an enum can override, rather than name().
                            case 33: {
                                Enum value = (Enum)fieldValue;
                                writeName(fieldName);
                                writeString(value.toString());
                                break;
                            }
                            // Dates and Calendars both become epoch milliseconds; a Calendar is
                            // first converted with getTime.
                            case 34: {
                                Date date = (Date)fieldValue;
                                writeName(fieldName);
                                writeDate(date);
                                break;
                            }
                            case 35: {
                                Calendar cal = (Calendar)fieldValue;
                                Date cal_ = cal.getTime();
                                writeName(fieldName);
                                writeDate(cal_);
                                break;
                            }
                            // File.getAbsolutePath resolves a relative path against the current
                            // working directory, so the output depends on where the process runs.
                            case 36: {
                                File file = (File)fieldValue;
                                String abspath = file.getAbsolutePath();
                                writeStringField(fieldName, abspath);
                                break;
                            }
                            case 37:
                            case 38:
                                writeStringField(fieldName, fieldValue.toString());
                                break;
                            // A Class field is written as its getName text, e.g. java.lang.String.
                            case 39: {
                                Class<?> classFj = (Class<?>)fieldValue;
                                writeStringField(fieldName, classFj.getName());
                                break;
                            }
                            // Nested objects recurse into writeObject, which pushes its own
                            // counter; a null nested value never gets here because null fields are
                            // handled above.
                            case 40: {
                                writeName(fieldName);
                                writeObject(fieldValue);
                                break;
                            }
                            // Any category without a label, e.g. ordinal 15, throws
                            // IllegalStateException through unsupportedType.
                            default:
                                unsupportedType(fieldFieldType, fieldValue);
                        }
                    }
                }
            }
        }
        // Closes the brace and pops the counter pushed above; an exception thrown mid-object skips
        // this, leaving both buffer and stack partly written.
        state.buffer.append("}");
        state.stack.remove(state.topIndex());
    }

    /**
     * Pushes a counter like objects do so endArray's pop stays balanced; array elements are
     * separated by explicit commas, not through this counter.
     */
    public void beginArray() {
        state.stack.add(state.rootIndex);
        state.buffer.append("[");
    }

    /**
     * Combines writeName with writeString's rule: null and the literal text "null" are both
     * written as bare null, e.g. ("k", "null") gives "k":null, while other strings are escaped and
     * quoted.
     */
    public void writeStringField(String name, String value) {
        writeName(name);
        if (value == null || value.equals("null")) {
            state.buffer.append("null");
        }
        else {
            state.buffer.append("\"").append(JsonUtils.escape(value)).append("\"");
        }
    }

    /**
     * Same rule as writeStringField without the key: null and the text "null" both become bare
     * null, anything else is escaped and quoted.
     */
    public void writeString(String value) {
        if (value == null || value.equals("null")) {
            state.buffer.append("null");
        }
        else {
            state.buffer.append("\"").append(JsonUtils.escape(value)).append("\"");
        }
    }

    /**
     * Writes one value with no key, choosing the writer by category ordinal; it serves list,
     * collection, array and map elements and nested objects, so any name and comma must already be
     * in place.
     */
    public void writeValue(Object value, JsonFieldType fieldType) throws IOException, IllegalAccessException {
        // case labels are JsonFieldType ordinals
        switch (fieldType.ordinal()) {
            case 0: {
                writeString(value.toString());
                break;
            }
            case 1:
                writeMap((Map<?, ?>)value);
                break;
            case 2:
                writeList((List<?>)value);
                break;
            case 3:
                writeCollection((Collection<?>)value);
                break;
            case 4:
                writeObjectArray((Object[])value);
                break;
            case 5:
                writeIntegerArray((Integer[])value);
                break;
            case 6:
                writeLongArray((Long[])value);
                break;
            case 8:
                writeBooleanArray((Boolean[])value);
                break;
            case 13: {
                char[] chars = (char[])value;
                writeString(new String(chars));
                break;
            }
            case 14: {
                byte[] bytes = (byte[])value;
                throw new UnsupportedOperationException("Not implemented");
            }
            case 16:
                writeString((String)value);
                break;
            case 17:
                writeString(((CharSequence)value).toString());
                break;
            // Numbers are narrowed through Number.intValue or longValue before being written as
            // bare digits.
            case 18:
            case 19:
            case 20:
            case 26: {
                Integer t = ((Number)value).intValue();
                writeInteger(t);
                break;
            }
            case 21:
            case 27: {
                Long t = ((Number)value).longValue();
                writeLong(t);
                break;
            }
            // Written bare here, unlike the quoted doubles of object fields.
            case 22:
            case 23:
            case 28:
            case 29: {
                Double t = ((Number)value).doubleValue();
                writeDouble(t);
                break;
            }
            // BigInteger and BigDecimal are appended bare using their toString, so digits beyond
            // double precision survive, e.g. 12345678901234567890 stays exact.
            case 24: {
                BigInteger bi = (BigInteger)value;
                state.buffer.append(String.valueOf(bi));
                break;
            }
            case 25: {
                BigDecimal bd = (BigDecimal)value;
                state.buffer.append(String.valueOf(bd));
                break;
            }
            case 30:
            case 31: {
                Boolean t = ((Boolean)value).booleanValue();
                writeBoolean(t);
                break;
            }
            case 32:
                writeString(String.valueOf(value));
                break;
            case 33: {
                Enum e = (Enum)value;
                writeString(e.toString());
                break;
            }
            case 34: {
                Date date = (Date)value;
                writeDate(date);
                break;
            }
            case 35: {
                Calendar cal = (Calendar)value;
                Date cal_ = cal.getTime();
                writeDate(cal_);
                break;
            }
            case 36: {
                File file = (File)value;
                String abspath = file.getAbsolutePath();
                writeString(abspath);
                break;
            }
            case 37:
            case 38:
                writeString(value.toString());
                break;
            case 39: {
                Class<?> classFj = (Class<?>)value;
                writeString(classFj.getName());
                break;
            }
            // Nested object values recurse into writeObject, which writes its own braces and
            // manages its own counter.
            case 40:
                writeObject(value);
                break;
            // Ordinals without a label, including 7 and 9 to 12 that writeObject handles inline
            // for fields, go to unsupportedType, which throws.
            default:
                unsupportedType(fieldType, value);
        }
    }

    /**
     * Only the list category (ordinal 2) and the object category (ordinal 40) write anything; for
     * any other value nothing is appended and the current buffer is returned. The buffer is never
     * reset here, so a second call on the same encoder returns both outputs joined; value must be
     * non-null for getClass.
     */
    public String toJson(final Object value) throws IOException {
        Class<?> fieldType_ = value.getClass();
        JsonFieldType fieldFieldType_ = JsonUtils.fieldTypeOf(fieldType_);
        switch (fieldFieldType_.ordinal()) {
            case 2: {
                List<?> lst = (List<?>)value;
                try {
                    writeList(lst);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                break;
            }
            case 40: {
                try {
                    writeObject(value);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                break;
            }
        }
        return state.buffer.toString();
    }

}
