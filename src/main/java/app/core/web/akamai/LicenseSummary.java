package app.core.web.akamai;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriber's Safe Web protection profile as the web API gives it.
 */
public class LicenseSummary {
    public String licenseId;
    public String level;
    public boolean enabled;
    /**
     * The list starts empty rather than null.
     */
    public List<String> entries = new ArrayList<>();
}
