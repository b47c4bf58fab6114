/*
 * Holds an encoder's output buffer and a stack of per-container counters, the topmost belonging to
 * the innermost open container.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;

public class EncoderState {

    public List<Integer> stack = new ArrayList<Integer>();
    public StringBuilder buffer = null;
    public Integer rootIndex = new Integer(-1);

    public EncoderState() {

    }

    public int topIndex() {
        return stack.size() - 1;
    }
}
