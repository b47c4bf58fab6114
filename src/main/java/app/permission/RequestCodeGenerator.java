/*
 * Singleton counter that hands out permission request ids, starting at 0.
 */
package app.permission;

import java.util.concurrent.atomic.AtomicInteger;

public enum RequestCodeGenerator {
    INSTANCE;
    final public AtomicInteger counter = new AtomicInteger();

}
