/*
 * Plain holder of a label with a rank and an optional score and weight, each null when unset.
 */
package app.cache.stats2;

public class LabelledScore {
    public String label;
    public long rank = 0;
    public Double score = null;
    public Double weight = null;
    public String name;
    public String value;
    public String type;
    public String tag;
}
