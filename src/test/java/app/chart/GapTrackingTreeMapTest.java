package app.chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The gap between the two newest keys, kept as the largest seen.
 */
public class GapTrackingTreeMapTest {

    @Test
    public void clearDropsTheGapOfTheOldKeys() {
        GapTrackingTreeMap<Double, String> map = new GapTrackingTreeMap<Double, String>();
        map.put(1.0, "a");
        map.put(5.0, "b");
        assertEquals(4.0, map.maxGap, 0.0);

        map.clear();

        assertEquals(0.0, map.maxGap, 0.0);
    }

    @Test
    public void removedKeyIsNotMeasuredAgainst() {
        GapTrackingTreeMap<Double, String> map = new GapTrackingTreeMap<Double, String>();
        map.put(0.0, "a");
        map.put(1.0, "b");
        map.remove(1.0);

        map.put(3.0, "c");

        assertEquals(3.0, map.maxGap, 0.0);
    }
}
