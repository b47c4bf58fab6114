/*
 * Implements ConnectionPolicy and ReportMarker with no members of its own and an injectable
 * no-argument constructor.
 */
package app.cache.manager;

import javax.inject.Inject;

public class DefaultNetworkPolicy implements ConnectionPolicy, ReportMarker {

    @Inject
    public DefaultNetworkPolicy() {
    }
}
