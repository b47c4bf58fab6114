/*
 * Plain holder for one feature's status row: its connection type, title, subtitle, Status and
 * description.
 */
package app.setup.model;

import app.prefs.FeatureType;

public class StatusInfo {
    public FeatureType connection;
    public String title;
    public String subtitle;
    public Status status;
    public String description;

    // statusText is accepted but not stored
    public StatusInfo(FeatureType connection, String title, String subtitle, String statusText, Status status, String description) {
        this.connection = connection;
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
        this.description = description;
    }

    /**
     * The three states a feature can report, as returned by FeatureController.getStatus.
     */
    public enum Status {
        DISABLED, ENABLED, ENABLED_NOT_RUNNING
    }
}
