/*
 * An abstract raw ArrayList that is JsonConvertible, leaving toJson to subclasses, with a KIND
 * constant of 0.
 */
package app.json2;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonList extends ArrayList implements List, JsonConvertible {

    public static final int KIND = 0;

}//class
