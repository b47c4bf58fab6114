package com.velledex.common.config;

import app.cache.error.WrappedException;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specify regex to find the control in an HTML form.  Apply variable bindings and other variable substitutions.
 *
 */
public class FormControlTransformsConfig implements MoboConfigBase {

	private static final String NEWVALUE_VAR = "%%NEW_VALUE%%";
	private static final long serialVersionUID = -6943517563417064180L;
	private String controlFinder;
	private String controlNameFinder;
	
	/**
	 * The pattern for control names.
	 */
	private Pattern controlNameFinderPattern;
	private String controlTransform;
	private ParsedRequestValue[] vars;
	
	
	public FormControlTransformsConfig() {
	}
	
	/**
     * Substitute the NEW_VALUE which is the new value for this control.
     */
    public String applyNewValue(String s, String aNEWVALUE) {
        // The placeholder has no regex metacharacters, so it is matched literally; the new value
        // is quoted so any '$' or '\' in it is inserted as plain text.
        return s.replaceAll(NEWVALUE_VAR, aNEWVALUE == null ? null : Matcher.quoteReplacement(aNEWVALUE));
    }

	/**
	 * Do all variable substitutions.
	 */
	public String applyVariables(String s) {
        // Now for each variable, try to substitute it.
        if (vars!=null) {
	        for(ParsedRequestValue prv : vars) {
	            try {
	                // Variables are applied in array order, each working on the result of the one
	                // before.
	                s = prv.applyVariable(s);
	            }
	            catch(WrappedException twe) {
	                // TODO: Log it.
	                System.err.println("No value set for variable: " + prv.getName());
	            }
	        }
        }
        
        return s;
	}
	
	/**
	 * For variables, set the value of the variable from the form data.
	 */
	public void evaluateVariables(String formData) {
        if (vars!=null) {
	        // For each variable, try to find it in the formData and set the value.
	        for(int i=0; i<vars.length; i++) {
	            try {
	                String value = vars[i].parse(formData);
	                
	                System.err.println("Found variable: name=" + vars[i].getName() + " value=" + value);
	                // The parsed value replaces the entry in the shared array, so later
	                // applyVariables calls on this object use it; a variable that fails to parse
	                // keeps its previous entry.
	                vars[i] = new ParsedRequestValue(vars[i].getName(), value);
	            }
	            catch(WrappedException twe) {
	                // TODO: Log it.
	                System.err.println("Variable " + vars[i].getName() + " not found");
	            }
	        }
        }
	}
	

	/**
	 * Search the matched string for the control name.
	 */
	public String findControlName(String target) throws WrappedException {
		// With no compiled pattern, or no full match, the lookup fails with the same exception.
		if (controlNameFinderPattern!=null) {
		    Matcher m2 = controlNameFinderPattern.matcher(target);
		    if (m2.matches()) {
		        // As with the login URL pattern, the last capturing group holds the name.
		        return m2.group(m2.groupCount());
		    }
		}

		throw new WrappedException("Unable to find control name: " + controlNameFinder);
	}
	
	/**
	 * Return the un-substituted pattern for finding HTML controls.
	 */
	public String getControlFinder() {
		return controlFinder;
	}
	/**
	 * Return the pattern which is used to extract the name from the control
	 * which was found by getControlFinder().
	 */
	public String getControlNameFinder() {
		return controlNameFinder;
	}
	/**
	 * Return the pattern to be matched when substituting a new value for the control.
	 * This pattern will have the variable NEWVALUE_VAR in it.  This variable must
	 * be replaced with the new value before making the actual substitution.
	 */
	public String getControlTransform() {
		return controlTransform;
	}
	
	/**
	 * 
	 * Return a matcher object for the input string s.
	 */
	public Matcher getMatcher(String s) throws WrappedException {
	    // The finder is recompiled on every call; Pattern.compile never returns null, and a null
	    // or bad controlFinder throws instead.
	    Pattern p = Pattern.compile(controlFinder);
	    if (p==null) {
	        throw new WrappedException("No match for pattern: " + controlFinder);
	    }
	    
	    return p.matcher(s);
	}
	
	/**
	 * Return the variables.
	 */
	public ParsedRequestValue[] getVars() {
		return vars;
	}
	
	/**
     * Return the string which, when substituted for the regex which matches a control,
     * sets the control's value to aNEWVALUE.  All variable substitutions will have been
     * made - only the NEWVALUE substitution must be made before making the actual replacement
     * in the text body.
     */
    public String makeControlSubstitutionString(String aNEWVALUE) {
            
        String substString = controlTransform; 
        // Do variable substitutions.
        substString = applyVariables(substString);
            
        // Finally finish off the substitution by adding in the new value for this control.
        substString = applyNewValue(substString, aNEWVALUE);
            
        return substString;
    }
    
	/**
	 * Set the pattern used to find the field to be set.
	 * @param controlFinder
	 */
	public void setControlFinder(String controlFinder) {
		this.controlFinder = controlFinder;
	}

	/**
	 * @param controlNameFinder the controlNameFinder to set
	 */
	public void setControlNameFinder(String controlNameFinder) {
		this.controlNameFinder = controlNameFinder;
		// Compiling here means a bad name pattern fails at set time, and a null argument throws.
		controlNameFinderPattern = Pattern.compile(controlNameFinder);
	}

	/**
	 * @param controlTransform the controlTransform to set
	 */
	public void setControlTransform(String controlTransform) {
		this.controlTransform = controlTransform;
	}
	
	public void setVars(ParsedRequestValue[] vars) {
		this.vars = vars;
	}
	
	/* (non-Javadoc)
	 * @see com.velledex.common.config.MoboConfigBase#validate()
	 */
	@Override
	public void validate() throws IllegalArgumentException {

		// All three patterns are required, since matching, name lookup and substitution each use
		// one.
		if ((controlFinder==null) || (controlNameFinder==null) || (controlTransform==null)) {
			throw new IllegalArgumentException(new StringBuilder("Invalid FormControlTransformsConfig: ")
					.append("controlFinder=").append(controlFinder)
					.append(" controlNameFinder=").append(controlNameFinder)
					.append(" controlTransform=").append(controlTransform)
					.toString());
		}
		
		/**
		 * Validate child objects.
		 */
		if (vars!=null) {
			for(ParsedRequestValue prv : vars) {
				prv.validate();
			}
		}
	}

	public FormControlTransformsConfig(FormControlTransformsConfig fct) {
		this.controlFinder = fct.controlFinder;
		this.controlNameFinder = fct.controlNameFinder;
		// Recompiled from the copied string rather than shared; this throws if the source had no
		// name finder.
		this.controlNameFinderPattern = Pattern.compile(controlNameFinder);

		this.controlTransform = fct.controlTransform;
		if (fct.vars!=null) {
			// The array is copied so evaluateVariables on this copy does not replace entries in
			// the source, though the entries themselves are shared.
			this.vars = fct.vars.clone();
		}
	}
}
