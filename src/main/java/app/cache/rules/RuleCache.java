package app.cache.rules;

/**
 * The compression proxy's rule cache.
 */
public class RuleCache {
}
