/*
 * Describes one trial phase: a name, a start time, a flag for sending a PR at start, a
 * notification, description and footer texts and a survey. validate checks the notification first
 * and then the survey, and skips either one when it is null.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.NotificationConfig;

public class TrialPhaseConfig implements MoboConfigBase {
    private String name = "";
    /**
     * Not compared against other phases or the trial end time by any validate method shown.
     */
    private long startAtMillis = 0;
    private boolean sendPRAtStart = false;
    private NotificationConfig notification = new NotificationConfig();
    private String descriptionText = "";
    private String footerText = "";
    /**
     * The default survey has empty URLs and a disabled reminder, so it passes validation as
     * constructed.
     */
    private SurveyConfig survey = new SurveyConfig();

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getName() {
        return name;
    }

    public NotificationConfig getNotification() {
        return notification;
    }

    public boolean getSendPRAtStart() {
        return sendPRAtStart;
    }

    public long getStartAtMillis() {
        return startAtMillis;
    }

    public SurveyConfig getSurvey() {
        return survey;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotification(NotificationConfig notification) {
        this.notification = notification;
    }

    public void setSendPRAtStart(boolean sendPRAtStart) {
        this.sendPRAtStart = sendPRAtStart;
    }

    public void setStartAtMillis(long startAtMillis) {
        this.startAtMillis = startAtMillis;
    }

    public void setSurvey(SurveyConfig survey) {
        this.survey = survey;
    }

    /**
     * Name, start time and texts are not checked here, and a notification failure surfaces before
     * any survey failure.
     */
    public void validate() throws IllegalArgumentException {
        if (this.notification != null) {
            this.notification.validate();
        }

        if (this.survey != null) {
            this.survey.validate();
        }
    }
}
