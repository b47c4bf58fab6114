/*
 * Describes how a response is interpreted: an optional name, variables to read, and lists of cases
 * that count as success or failure. validate checks the name-or-success rule, then validates every
 * variable and case.
 */
package com.velledex.common.config;

public class ResponseHandlerConfig implements MoboConfigBase {
	private static final long serialVersionUID = -21357020358465069L;
	private String name;
	private WriteRequestConfig.ParsedRequestValue[] vars;
	/**
	 * Both case lists stay null until set. A null list means there are no cases of that kind, and
	 * validate skips it.
	 */
	private ResponseInterpreterConfig[] successCases = null;
	private ResponseInterpreterConfig[] failureCases = null;

	/**
	 * @return the failureCases
	 */
	public ResponseInterpreterConfig[] getFailureCases() {
		return failureCases;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the successCases
	 */
	public ResponseInterpreterConfig[] getSuccessCases() {
		return successCases;
	}

	/**
	 * @return the vars
	 */
	public WriteRequestConfig.ParsedRequestValue[] getVars() {
		return vars;
	}

	/**
	 * @param failureCases
	 *            the failureCases to set
	 */
	public void setFailureCases(ResponseInterpreterConfig[] failureCases) {
		this.failureCases = failureCases;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param successCases
	 *            the successCases to set
	 */
	public void setSuccessCases(ResponseInterpreterConfig[] successCases) {
		this.successCases = successCases;
	}

	/**
	 * @param vars
	 *            the vars to set
	 */
	public void setVars(WriteRequestConfig.ParsedRequestValue[] vars) {
		// Stores a shallow copy of the array, so later changes to the caller's array do not reach
		// this config. A null argument throws NullPointerException.
		this.vars = vars.clone();
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// An empty but non-null successCases array passes this check even when there is no name.
		if (this.name == null && this.successCases == null) {
			throw new IllegalArgumentException("Response handler name or at least one success case must be provided for defined response handlers.");
		}
		if (this.vars != null) {
			for (WriteRequestConfig.ParsedRequestValue var : this.vars) {
				var.validate();
			}
		}
		if (this.successCases != null) {
			for (ResponseInterpreterConfig responseInterpreterConfig : this.successCases) {
				responseInterpreterConfig.validate();
			}
		}
		if (this.failureCases != null) {
			for (ResponseInterpreterConfig responseInterpreterConfig : this.failureCases) {
				responseInterpreterConfig.validate();
			}
		}
	}

}
