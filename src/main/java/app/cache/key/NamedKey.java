/*
 * Serializable key that pairs a required name with a display-oriented friendly name. Equality and
 * hashing use only name, so keys that differ only in friendlyName are interchangeable in
 * hash-based collections. The two-argument constructor passes both values to
 * Checks.requireNotNull. The no-argument constructor leaves both fields null.
 */
package app.cache.key;

import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.util.Checks;
import app.util.FormatHelper;

import java.io.Serializable;

public class NamedKey implements Serializable {

    public final String name;
    public final String friendlyName;

    public NamedKey() {
        this.name = null;
        this.friendlyName = null;
    }

    public NamedKey(String name, String friendlyName) {
        Checks.requireNotNull(name, "Name cannot be null.");
        Checks.requireNotNull(friendlyName, "FriendlyName cannot be null.");
        this.name = name;
        this.friendlyName = friendlyName;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        // Exact class comparison rather than instanceof, so a subclass instance never equals a
        // NamedKey, even when the names match.
        if (object.getClass() != NamedKey.class) {
            return false;
        }
        NamedKey rhs = (NamedKey) object;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        // friendlyName takes no part here, which keeps equals consistent with hashCode below,
        // since that also hashes name alone.
        equalsBuilder.append(this.name, rhs.name);
        return equalsBuilder.isEqual;
    }

    @Override
    public int hashCode() {
        HashBuilder hashBuilder = new HashBuilder(17, 37);
        hashBuilder.append(this.name);
        return hashBuilder.total;
    }

    @Override
    public String toString() {
        return FormatHelper.finish(FormatHelper.builder("Name: \"").append(name).append("\"; FriendlyName: \""), friendlyName, "\"");
    }
}
