/*
 * Contract for being told that a SIM became restricted, with its operator and carrier name, or
 * that the restriction was cleared.
 */
package app.cache.manager;

public interface SimRestrictionListener {

    void clearSimRestriction();

    void notifySimRestricted(String simOperator, String simCarrierName);
}
