package com.velledex.common.config;

import app.cache.error.WrappedException;

/**
 * Selectors for the form, username, password and submit controls.
 *
 */
public class FormSelectorsConfig implements MoboConfigBase {

	private static final long serialVersionUID = -7916826714105925468L;
	private String form;
	private String password;
	private String submit;
	private String username;
	
	/**
	 * Return the selector for the form.
	 * @throws WrappedException
	 */
	public String getForm() throws WrappedException {
		// Only the form selector fails on access; the other getters may return null.
		if (form==null) {
			throw new WrappedException("No form selector configured.");
		}
		
		return form;
	}
	/**
	 * Return the selector for the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * Return the selector to access the form submission control.
	 */
	public String getSubmit() {
		return submit;
	}
	/**
	 * Return the selector for the username.
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * Configure the form selector.
	 */
	public void setForm(String form) {
		this.form = form;
	}
	/**
	 * Configure the password selector.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Configure the submit control selector.
	 */
	public void setSubmit(String submit) {
		this.submit = submit;
	}
	/**
	 * Configure the username selector.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/* (non-Javadoc)
	 * @see com.velledex.common.config.MoboConfigBase#validate()
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// Form and submit are required; username and password selectors may be left unset.
		if (form==null) {
			throw new IllegalArgumentException("Form selector not specified");
		}

		if (submit==null) {
			throw new IllegalArgumentException("Form submit selector not specified");
		}
	}
}
