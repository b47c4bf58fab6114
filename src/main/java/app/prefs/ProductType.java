/*
 * Fixed set of product type constants. UNKNOWN is declared first, so its ordinal is 0.
 */
package app.prefs;

/**
 * Product types.
 *
 */
public enum ProductType {
    UNKNOWN,
    MELVINOR,
    SPRINT,
    DT,
    TEST,
}
