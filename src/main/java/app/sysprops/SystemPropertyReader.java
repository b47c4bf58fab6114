package app.sysprops;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps a vendor SystemProperties object built for the given Context; construction throws if the
 * class, its Context constructor or getString(int) is absent.
 */
public class SystemPropertyReader
{
	public final Object	instance;
	public final Method	getStringMethod;

	public SystemPropertyReader(Context context)
			throws ClassNotFoundException,
			NoSuchMethodException,
			IllegalAccessException,
			InvocationTargetException,
			InstantiationException
	{
		// The class is only present on some vendor builds, so it is loaded by reflection
		Class<?> cSystemProperties =
				Class.forName("com.sprint.internal.SystemProperties");
		this.instance = cSystemProperties
				.getConstructor(Context.class)
				.newInstance(context);
		// Only getString(int) is looked up; callers invoke it on instance and unwrap
		// InvocationTargetException themselves.
		this.getStringMethod = cSystemProperties
				.getDeclaredMethod("getString", int.class);
	}
}
