/*
 * Serializable host record whose toString prints the first alias, or "None" when there are no
 * aliases, then "@", then host, falling back to address when host is null or empty.
 */
package proxy.model;

import java.io.Serializable;

public class Endpoint implements Serializable {

    public String host;
    public String address;
    public String aliases[];

    @Override
    public String toString() {
        return
                new StringBuilder()
                        .append((aliases != null && aliases.length > 0) ? aliases[0] : "None")
                        .append("@")
                        .append((host == null || host.length() == 0) ? address : host)
                        .toString();
    }
}
