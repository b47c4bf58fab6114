package com.velledex.common.config;

/**
 * Title and text of a notification the app posts.
 */
public class NotificationConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields start empty, so validate fails only after a setter was given null.
     */
    private String title = "";
    private String body = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void validate() {
        // Empty strings pass; only null is rejected.
        if (title == null || body == null) {
            throw new IllegalArgumentException("Notification needs a title and a body");
        }
    }
}
