/*
 * Holds which input fields a setup step requires and a description text for each field, keyed by
 * SetupInputConfigField. The constructor starts with no required fields and an empty description
 * map, so validate rejects a fresh instance until setRequiredInputFields supplies a non-empty
 * array.
 */
package com.velledex.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration holding description and requirements for step's user input.
 */
public class SetupInputConfig implements MoboConfigBase {
    public enum SetupInputConfigField {
        ACTIVATION_INVITE_INPUT,
        EMAIL, FULL_NAME,
        ACTIVATION_LINK, FIRST_NAME,
        LAST_NAME
    }
    
    private Map<SetupInputConfigField, String> inputFieldDescription;
    private SetupInputConfigField[] requiredInputFields;
    
    public SetupInputConfig() {
        requiredInputFields = new SetupInputConfigField[0]; 
        inputFieldDescription = new HashMap<SetupInputConfigField, String>();
    }
    
    /**
     * Builds a new HashMap on every call with each stored value passed through
     * LocalizedTextConfig.get, so edits to the returned map never reach the stored one.
     */
    public Map<SetupInputConfigField, String> getInputFieldDescription() {
        HashMap<SetupInputConfigField, String> result = new HashMap<SetupInputConfigField, String>();
        for (Map.Entry<SetupInputConfigField, String> entry : inputFieldDescription.entrySet()) {
            result.put(entry.getKey(), LocalizedTextConfig.get(entry.getValue()));
        }
        return result;
    }
    
    public SetupInputConfigField[] getRequiredInputFields() {
        return requiredInputFields;
    }
    
    public void
            setInputFieldDescription(Map<SetupInputConfigField, String> inputFieldDescription) {
        this.inputFieldDescription = inputFieldDescription;
    }
    
    public void setRequiredInputFields(SetupInputConfigField[] requiredInputFields) {
        this.requiredInputFields = requiredInputFields;
    }
    
    @Override
    public void validate() throws IllegalArgumentException {
        // Only null and emptiness are checked; duplicate fields and required fields with no
        // description are accepted.
        if (requiredInputFields == null || requiredInputFields.length == 0) {
            throw new IllegalArgumentException("requiredInputFields cannot be null or empty");
        }
    }
}
