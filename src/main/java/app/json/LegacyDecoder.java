/*
 * Single-method decoder type whose decode takes a string part and declares WrappedException.
 */
package app.json;

import app.cache.error.WrappedException;

public class LegacyDecoder {
    public String decode(String basePart) throws WrappedException {
        throw null;
    }
}
