/*
 * Serializable message holding a name, raw data, a type, a depth starting at zero and an array of
 * Endpoint actions; the constructor stores the data and actions arrays as given.
 */
package proxy.model;

import app.util.FormatHelper;

import java.io.Serializable;
import java.util.Arrays;

public class RouteMessage extends BaseSerializable implements Serializable {

    public String name;
    public byte[] data;
    public String type;
    public int depth;
    public Endpoint[] actions;

    public RouteMessage(String name, byte[] data, String type, Endpoint[] actions) {
        this.name = name;
        this.data = data;
        this.type = type;
        this.depth = 0;
        this.actions = actions;
    }

    @Override
    public String toString() {
        // Only the name is always printed; a depth suffix is added when depth is nonzero, and an
        // actions suffix listing each Endpoint's toString is added when actions is non-null.
        return
                new StringBuilder()
                        .append(this.name)
                        .append(this.depth == 0 ? "" : FormatHelper.newBuilder(";depth=").append(this.depth).toString())
                        .append(this.actions != null ? FormatHelper.newBuilder(";actions=").append(Arrays.toString(this.actions)).toString() : "")
                        .toString();
    }
}
