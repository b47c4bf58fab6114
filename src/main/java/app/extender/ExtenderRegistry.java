package app.extender;

import java.util.HashMap;
import java.util.Map;

/**
 * AppExtender registry class.
 *
 * Loads app layer extensions by class name and caches one instance per name.
 *
 * @see AppExtender
 */
public final class ExtenderRegistry {

    /**
     * Static mapping of class name to extender.
     */
    public static Map<String, AppExtender> extenders = new HashMap<>();

    /**
     * Load the extender with the provided class name, creating and caching it on first use.
     *
     * Thread safe.
     *
     * @param extenderName
     * @return
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     */
    public static synchronized AppExtender loadExtender(final String extenderName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The cache key is the class name, so each name gets one shared instance.
        AppExtender returnValue = extenders.get(extenderName);

        if (returnValue == null) {
            final String extender = extenderName;
            try {
                // Instantiate *our* AppExtender type:
                returnValue = (AppExtender) Class.forName(extender).asSubclass(
                        AppExtender.class).newInstance();

                // Only successfully created instances are cached, so a failed load is retried on
                // the next call.
                extenders.put(extenderName, returnValue);

            } catch (Exception e) {
                // Every failure, a bad cast included, surfaces as IllegalArgumentException rather
                // than the declared checked exceptions.
                throw new IllegalArgumentException("Unable to load app extender: " + extenderName, e);
            }
        }
        return returnValue;
    }
}
