package agent.license;

/**
 * Holder of the licence settings' defaults; RefreshManager touches it so that it is loaded
 * before the first refresh.
 */
public final class LicenseSettings {
    /**
     * The only instance; the private constructor allows no other.
     */
    public static final LicenseSettings defaults = new LicenseSettings();

    private LicenseSettings() {
    }
}
