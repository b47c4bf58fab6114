/*
 * Enum singleton holding one process-wide AtomicInteger that starts at zero.
 */
package net.rallaro.channel;

import java.util.concurrent.atomic.AtomicInteger;

public enum SequenceCounter {
    INSTANCE;

    public final AtomicInteger counter = new AtomicInteger();

    SequenceCounter() {
    }

}
