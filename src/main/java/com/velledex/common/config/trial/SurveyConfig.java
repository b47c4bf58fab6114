/*
 * Configures one survey: its page and completion URLs, a reminder schedule, an optional repeat
 * rule, a completion flag with text, a dismiss flag and a delay counted in days from install.
 * getInstallOffset turns an install timestamp plus that delay into a start time that is never in
 * the past. validate requires both URLs to be non-null and then delegates to the reminder.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

public class SurveyConfig implements MoboConfigBase {
    /**
     * validate checks only for null, so these empty-string defaults pass.
     */
    private String url = "";
    private String completionUrl = "";
    private ReminderConfig reminder = new ReminderConfig();
    /**
     * Has no default, so getRepeat returns null until setRepeat is called, and validate never
     * looks at it.
     */
    private RepeatConfig repeat;
    private boolean sendPROnCompletion = false;
    private String prDescription = "";
    private int delayFromInstall = 0;
    private boolean dismissible = false;

    public String getCompletionUrl() {
        return completionUrl;
    }

    public int getDelayFromInstall() {
        return delayFromInstall;
    }

    /**
     * Adds delayFromInstall days at 86400000 ms each, promoted to long so the int is not
     * overflowed; for example install 1000000 with delay 2 gives 173800000, but if that moment is
     * already past the current time is returned instead, read by a second clock call.
     */
    public long getInstallOffset(long installTimeMillis){
        if(installTimeMillis+(getDelayFromInstall() * 86400000L) < System.currentTimeMillis())
            return System.currentTimeMillis();
        else
            return installTimeMillis + (getDelayFromInstall() * 86400000L);
    }

    public String getPrDescription() {
        return prDescription;
    }

    public ReminderConfig getReminder() {
        return reminder;
    }

    public RepeatConfig getRepeat() {
        return repeat;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isSendPROnCompletion() {
        return sendPROnCompletion;
    }

    public void setCompletionUrl(String completionUrl) {
        this.completionUrl = completionUrl;
    }

    public void setDelayFromInstall(int delayFromInstall) {
        this.delayFromInstall = delayFromInstall;
    }

    public void setDismissable(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void setPrDescription(String prDescription) {
        this.prDescription = prDescription;
    }

    public void setReminder(ReminderConfig reminder) {
        this.reminder = reminder;
    }

    public void setRepeat(RepeatConfig repeat) {
        this.repeat = repeat;
    }

    public void setSendPROnCompletion(boolean sendPROnCompletion) {
        this.sendPROnCompletion = sendPROnCompletion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Checks run in order: url, then completionUrl, then the reminder; the default reminder is
     * disabled and so returns without checks.
     */
    public void validate() throws IllegalArgumentException {
        if (url != null) {
            if (completionUrl != null) {
                if (reminder != null) {
                    reminder.validate();
                }
            } else {
                throw new IllegalArgumentException("Survey completion url is empty");
            }
        } else {
            throw new IllegalArgumentException("Survey url is empty");
        }
    }

    /**
     * Two counters default to 0, and its validate accepts any values, negative ones included.
     */
    public static class RepeatConfig implements MoboConfigBase {
        private int interval = 0;
        private int repeatCount = 0;

        public int getInterval() {
            return interval;
        }

        public int getRepeatCount() {
            return repeatCount;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public void setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
        }

        public void validate() throws IllegalArgumentException {
        }
    }
}
