/*
 * Holds the ordered steps of a setup wizard, keyed by string, plus flags for licensing and
 * problem-report upload. Steps are found by position, by the action they carry or by reference.
 * The action lookups back the yes/no checks for the activation-link and cellular-optimization
 * steps. isWizardCompleted compares the step keys with a string set read from preferences, and
 * validate runs each step's own check.
 */
package com.velledex.common.config;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SetupWizardConfig
implements MoboConfigBase {
    /**
     * The insertion order of this map is the wizard order that getKey and getStep walk; a map
     * passed to setSteps replaces it along with its own ordering.
     */
    private Map<String, SetupStepConfig> steps = new LinkedHashMap<String, SetupStepConfig>();
    private boolean activeLicenseRequired = false;
    private boolean shouldUploadProblemReportOnWizardCompletion = false;

    /**
     * Skips index keys and returns the next one; an index past the end gives the empty string, and
     * zero or a negative index gives the first key. Example: keys a, b, c and index 1 return b.
     */
    public String getKey(int index) {
        int i = 0;
        Iterator<String> it = this.steps.keySet().iterator();
        while (it.hasNext() && i < index) {
            it.next();
            ++i;
        }
        return it.hasNext() ? it.next() : "";
    }

    public String getKeyForAction(SetupStepConfig.SetupWizardStepAction action) {
        return this.getKeyForStep(this.getStepForAction(action));
    }

    /**
     * Compares steps by reference, so an equal but separate config object is not found; returns
     * null when no entry holds it.
     */
    public String getKeyForStep(SetupStepConfig config) {
        if (this.steps != null && config != null) {
            for (Map.Entry<String, SetupStepConfig> entry : this.steps.entrySet()) {
                if (entry.getValue() != config) continue;
                return entry.getKey();
            }
        }
        return null;
    }

    public String getKeyForStepWithActivationLink() {
        return this.getKeyForAction(SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK);
    }

    public boolean getShouldUploadProblemReportOnWizardCompletion() {
        return this.shouldUploadProblemReportOnWizardCompletion;
    }

    /**
     * Same walk as getKey but over the values; an index out of range gives null instead of an
     * empty string.
     */
    public SetupStepConfig getStep(int index) {
        int i = 0;
        Iterator<SetupStepConfig> it = this.steps.values().iterator();
        while (it.hasNext() && i < index) {
            it.next();
            ++i;
        }
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Returns the first step in map order whose action matches, so when two steps share an action
     * the later one is never returned here or by the key lookups built on this method.
     */
    public SetupStepConfig getStepForAction(SetupStepConfig.SetupWizardStepAction action) {
        if (this.steps != null && action != null) {
            for (SetupStepConfig config : this.steps.values()) {
                if (config.getStepAction() != action) continue;
                return config;
            }
        }
        return null;
    }

    public Map<String, SetupStepConfig> getSteps() {
        return this.steps;
    }

    public boolean hasValidationKeyStep() {
        return this.isSetupStep(SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK);
    }

    public boolean isActiveLicenseRequired() {
        return this.activeLicenseRequired;
    }

    public boolean isOptInRequired() {
        return this.isSetupStep(SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR);
    }

    public boolean isSetupStep(SetupStepConfig.SetupWizardStepAction action) {
        return this.getStepForAction(action) != null;
    }

    /**
     * True only when every step key is in the stored completed set; an empty step map counts as
     * completed.
     */
    public boolean isWizardCompleted(PreferencesApi prefs) {
        Set<String> completed = prefs.getStringSet(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
        for (String step_key : this.steps.keySet()) {
            if (completed.contains(step_key)) continue;
            return false;
        }
        return true;
    }

    public void setActiveLicenseRequired(boolean activeLicenseRequired) {
        this.activeLicenseRequired = activeLicenseRequired;
    }

    public void setShouldUploadProblemReportOnWizardCompletion(boolean uploadProblemReport) {
        this.shouldUploadProblemReportOnWizardCompletion = uploadProblemReport;
    }

    public void setSteps(Map<String, SetupStepConfig> steps) {
        this.steps = steps;
    }

    /**
     * Stops at the first step whose validate throws, so later steps are not checked.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        for (Map.Entry<String, SetupStepConfig> entry : this.steps.entrySet()) {
            SetupStepConfig cfg = entry.getValue();
            cfg.validate();
        }
    }
}
