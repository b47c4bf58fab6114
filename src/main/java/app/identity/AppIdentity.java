/*
 * Holds a package name, an app name and a domain. It refuses null or empty values and stores the
 * domain in the form that NetUtils.normalizeDomain returns.
 */
package app.identity;

import app.traffic.NetUtils;

public class AppIdentity {

    public final String packageName;

    public final String appName;

    public final String domain;

    /**
     * Note: Throws exception if some of the fields are null or empty.
     *
     * @throws {@link IllegalArgumentException}
     */
    public AppIdentity(String packageName, String appName, String domain) throws IllegalArgumentException {
        // isEmpty checks only the length, so a value made only of whitespace passes.
        boolean isInvalidArgument = packageName == null || packageName.isEmpty() ||
                appName == null || appName.isEmpty() ||
                domain == null || domain.isEmpty();

        if (isInvalidArgument) {
            throw new IllegalArgumentException("Invalid arguments: packageName=" + packageName + " appName=" + appName + " domain=" + domain);
        }

        this.packageName = packageName;
        this.appName = appName;
        // Validation sees the raw domain, but the stored value is the normalized one.
        this.domain = NetUtils.normalizeDomain(domain);
    }

    @Override
    public String toString() {
        return "packageName=" + packageName + " appName=" + appName + " Domain=" + domain;
    }
}
