package app.cache.stats2;

// label with count
public class LabelledCount {
    /**
     * Count starts at zero, so a fresh instance reads as nothing counted.
     */
    public String label;
    public long count = 0;
}
