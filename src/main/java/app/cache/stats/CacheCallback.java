/*
 * Abstract Transform from CacheConfigHolder to StatisticsListener; subclasses supply the
 * conversion.
 */
package app.cache.stats;

import app.prefs.Transform;

public abstract class CacheCallback implements Transform<CacheConfigHolder, StatisticsListener>
{
}
