package app.prefs;

/**
 * The different possible cache modes.
 *
 */
public enum CacheMode2 {
  /**
   * Default mode. The other constants restrict or redirect how the cache is used.
   */
  NORMAL,

  PASSTHROUGH_ONLY,

  WRITE_TO_CACHE,

  READ_FROM_CACHE,
}
