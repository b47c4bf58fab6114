/*
 * Pairs a package name with a domain. It refuses null or empty values and stores the domain as
 * NetUtils.normalizeDomain returns it.
 */
package app.identity;

import app.traffic.NetUtils;

public class PackageDomain {

    public final String packageName;

    public final String domain;

    /**
     * Note: Throws exception if some of the fields are null or empty.
     *
     * @throws {@link IllegalArgumentException}
     */
    public PackageDomain(String packageName, String domain) throws IllegalArgumentException {
        // Only null and zero-length values are refused; a name or domain made only of whitespace
        // passes.
        boolean isInvalidArgument = packageName == null || packageName.isEmpty() ||
                domain == null || domain.isEmpty();

        if (isInvalidArgument) {
            throw new IllegalArgumentException("Invalid arguments: packageName=" + packageName + " domain=" + domain);
        }

        this.packageName = packageName;
        // The check runs before normalization, so the stored domain is whatever normalizeDomain
        // returns for the raw input.
        this.domain = NetUtils.normalizeDomain(domain);
    }

    @Override
    public String toString() {
        return "packageName=" + packageName + " Domain=" + domain;
    }
}
