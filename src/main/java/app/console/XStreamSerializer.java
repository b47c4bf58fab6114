/*
 * Implements Serializer with one XStream instance that reads and writes XML through the kXML2
 * driver. The constructor replaces XStream's own converter setup with an empty one and allows the
 * wildcard package pattern for deserialization. It then registers an explicit converter set in
 * setupConverters. For each value, XStream picks the highest-priority registered converter that
 * accepts its type, so the reflection converter is the final fallback. Aliases added through
 * addFieldAlias apply to both serialize and deserialize.
 */
package app.console;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.basic.BigDecimalConverter;
import com.thoughtworks.xstream.converters.basic.BigIntegerConverter;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.basic.ByteConverter;
import com.thoughtworks.xstream.converters.basic.CharConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.DoubleConverter;
import com.thoughtworks.xstream.converters.basic.FloatConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.basic.LongConverter;
import com.thoughtworks.xstream.converters.basic.NullConverter;
import com.thoughtworks.xstream.converters.basic.ShortConverter;
import com.thoughtworks.xstream.converters.basic.StringBufferConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.converters.basic.URLConverter;
import com.thoughtworks.xstream.converters.collections.ArrayConverter;
import com.thoughtworks.xstream.converters.collections.BitSetConverter;
import com.thoughtworks.xstream.converters.collections.CharArrayConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.extended.EncodedByteArrayConverter;
import com.thoughtworks.xstream.converters.extended.FileConverter;
import com.thoughtworks.xstream.converters.extended.GregorianCalendarConverter;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;
import com.thoughtworks.xstream.converters.extended.JavaFieldConverter;
import com.thoughtworks.xstream.converters.extended.JavaMethodConverter;
import com.thoughtworks.xstream.converters.extended.LocaleConverter;
import com.thoughtworks.xstream.converters.extended.SqlDateConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimeConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;
import com.thoughtworks.xstream.converters.reflection.ExternalizableConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SelfStreamingInstanceChecker;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.core.util.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.KXml2Driver;
import com.thoughtworks.xstream.mapper.Mapper;

public class XStreamSerializer implements Serializer {

    /**
     * Priority above every other registration here; it is used only for the null converter.
     */
    static final int PRIORITY_VERY_HIGH = 10000;
  
    /**
     * Priority for the value, collection and extended converters. It is above the -10 and -20 used
     * for the serializable and reflection converters.
     */
    static final int PRIORITY_HIGH = 0;

    /**
     * Built once in the constructor and shared by every method, so aliases added later affect all
     * later calls.
     */
    public XStream xstream;
    
    public XStreamSerializer() {
    	// XStream runs setupConverters during its own construction. Overriding it with an empty
    	// body keeps XStream's default converters from being registered; setupConverters(JVM)
    	// supplies them instead.
    	xstream = new XStream(new KXml2Driver()) {
			@Override
			public void setupConverters() {
			    // Add no converters.
			}};
    	
    	// The console's messages are the agent messaging model (XStream allows only listed types).
    	xstream.allowTypesByWildcard(new String[] {"com.velledex.agent.messaging.**"});

    	// Used only to ask whether java.sql types are available before their converters are
    	// registered.
    	final JVM jvm = new JVM();
    	
    	// Must run after xstream is assigned, because it reads the mapper, the reflection provider
    	// and the class loader from it.
    	setupConverters(jvm);
    }

    @Override
    public void addFieldAlias(String alias, Class type, String field) {
    	// The Java field named field in class type appears as the element alias in the XML, both
    	// when writing and when reading.
    	xstream.aliasField(alias, type, field);

    }

    @Override
    public String serialize(Object object) {
        return xstream.toXML(object);
    }

    @Override
    public Object deserialize(String xml) {
        // Rebuilds the object graph from the XML; XStream rejects types that its security settings
        // do not permit.
        return xstream.fromXML(xml);
    }

    /**
     * Priority, not registration order, decides which converter XStream tries first.
     */
    void setupConverters(JVM jVM) {

    	Mapper mapper = xstream.getMapper();
    	ReflectionProvider reflectionProvider = xstream.getReflectionProvider();

    	// The reflection converter has the lowest priority and handles whatever no other converter takes.
    	ReflectionConverter reflectionConverter = new ReflectionConverter(mapper, reflectionProvider);
    	// At -20 it is tried after every other converter here, so an object that nothing else
    	// accepts is written field by field.
    	xstream.registerConverter(reflectionConverter, -20);

    	// Use the class loader as a ClassLoaderReference, wrapping it if it is not one already.
    	ClassLoaderReference classLoaderReference = xstream.getClassLoader() instanceof ClassLoaderReference ?
    			(ClassLoaderReference) xstream.getClassLoader() : new ClassLoaderReference( xstream.getClassLoader());

    	// Serializable and externalizable types take precedence over the reflection converter.
    	xstream.registerConverter(new SerializableConverter(mapper, reflectionProvider, classLoaderReference), -10);

    	// Both of these are at -10, so a Serializable or Externalizable object uses them instead
    	// of plain reflection, unless a priority 0 converter accepts it first.
    	xstream.registerConverter(new ExternalizableConverter(mapper, classLoaderReference), -10);

    	// The null converter gets the highest priority so it is never overridden.
    	xstream.registerConverter(new NullConverter(), PRIORITY_VERY_HIGH);

    	// An Integer is Serializable, so both IntConverter at 0 and SerializableConverter at -10
    	// accept it. Since 0 is higher, the Integer is written as a plain value.
    	xstream.registerConverter(new IntConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new FloatConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new DoubleConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new LongConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new ShortConverter(), PRIORITY_HIGH);
    	// CharConverter implements both Converter and SingleValueConverter. The cast selects the
    	// Converter overload of registerConverter, so the call is not ambiguous.
    	xstream.registerConverter((Converter) new CharConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new BooleanConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new ByteConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new StringConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new StringBufferConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new DateConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new BitSetConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new URIConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new URLConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new BigIntegerConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new BigDecimalConverter(), PRIORITY_HIGH);

    	// The array, collection and map converters take the mapper to name the element types they
    	// write and read.
    	xstream.registerConverter(new ArrayConverter(mapper), PRIORITY_HIGH);
    	xstream.registerConverter(new CharArrayConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new CollectionConverter(mapper), PRIORITY_HIGH);
    	xstream.registerConverter(new MapConverter(mapper), PRIORITY_HIGH);
    	xstream.registerConverter(new PropertiesConverter(), PRIORITY_HIGH);
    	xstream.registerConverter((Converter) new EncodedByteArrayConverter(), PRIORITY_HIGH);

    	xstream.registerConverter(new FileConverter(), PRIORITY_HIGH);
    	// The three java.sql converters are registered only when the JVM check reports those types
    	// as available.
    	if (jVM.supportsSQL()) {
    		xstream.registerConverter(new SqlTimestampConverter(), PRIORITY_HIGH);
    		xstream.registerConverter(new SqlTimeConverter(), PRIORITY_HIGH);
    		xstream.registerConverter(new SqlDateConverter(), PRIORITY_HIGH);
    	}

    	// These resolve class, method and field names through the shared class loader reference.
    	xstream.registerConverter(new JavaClassConverter(classLoaderReference), PRIORITY_HIGH);
    	xstream.registerConverter(new JavaMethodConverter(classLoaderReference), PRIORITY_HIGH);
    	xstream.registerConverter(new JavaFieldConverter(classLoaderReference), PRIORITY_HIGH);

    	xstream.registerConverter(new LocaleConverter(), PRIORITY_HIGH);
    	xstream.registerConverter(new GregorianCalendarConverter(), PRIORITY_HIGH);

    	// Registered with this serializer as its target instance and with the reflection converter
    	// as its fallback.
    	xstream.registerConverter(new SelfStreamingInstanceChecker(reflectionConverter, this), PRIORITY_HIGH);
    }     
}
