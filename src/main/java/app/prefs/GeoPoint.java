package app.prefs;

/**
 * This class represents geographic points expressed in lat/lon coordinates.
 *
 */


public class GeoPoint
{
    /**
     * These defaults are overwritten by the only constructor.
     */
    public double latitude = -1.0;
    public double longitude = -1.0;

    /**
     * Constructor with parameters.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
