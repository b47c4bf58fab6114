/*
 * A public class with no fields and only a no-argument constructor.
 */
package app.account.match;

import java.util.HashMap;

public class CacheHolder {

    public CacheHolder() {
        new HashMap<>();
    }

}
