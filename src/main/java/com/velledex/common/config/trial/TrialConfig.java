/*
 * Describes a trial: an on/off flag, an end time with display text and an array of phases.
 * validate does nothing when the trial is disabled, and otherwise asks each phase to validate
 * itself. Neither the end time nor the text is checked.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

public class TrialConfig implements MoboConfigBase {
    private boolean enabled = false;
    private long endAtMillis = 0;
    private String endDisplayText = "";
    /**
     * Defaults to an empty array; setPhases can store null, which validate skips.
     */
    private TrialPhaseConfig[] phases = new TrialPhaseConfig[0];

    public long getEndAtMillis() {
        return endAtMillis;
    }

    public String getEndDisplayText() {
        return endDisplayText;
    }

    public TrialPhaseConfig[] getPhases() {
        return phases;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEndAtMillis(long endAtMillis) {
        this.endAtMillis = endAtMillis;
    }

    public void setEndDisplayText(String endDisplayText) {
        this.endDisplayText = endDisplayText;
    }

    public void setPhases(TrialPhaseConfig[] phases) {
        this.phases = phases;
    }

    public void validate() throws IllegalArgumentException {
        if (!enabled) {
            return;
        }

        if (phases != null) {
            // A null element inside the array makes this loop throw NullPointerException, and the
            // first failing phase stops the loop.
            for (TrialPhaseConfig trialPhaseConfig : phases) {
                trialPhaseConfig.validate();
            }
        }
    }
}
