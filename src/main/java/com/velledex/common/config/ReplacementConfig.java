/*
 * Holds one text substitution pair: what to replace and what to put in its place. validate checks
 * nothing, so a missing value shows up only when it is read.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;

public class ReplacementConfig implements MoboConfigBase {
	private static final long serialVersionUID = 4133090540735892157L;
	private String toReplace;
	private String replaceWith;

	/**
	 * @return the replaceWith
	 */
	public String getReplaceWith() throws WrappedException {
		// An unset value fails here with WrappedException instead of returning null, so callers
		// must handle the checked exception.
		if (replaceWith == null) {
			throw new WrappedException("No replaceWith configured");
		}
		return replaceWith;
	}

	/**
	 * @return the toReplace
	 */
	public String getToReplace() throws WrappedException {
		if (toReplace == null) {
			throw new WrappedException("No toReplace configured");
		}
		return toReplace;
	}

	/**
	 * @param replaceWith
	 *            the replaceWith to set
	 */
	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}

	/**
	 * @param toReplace
	 *            the toReplace to set
	 */
	public void setToReplace(String toReplace) {
		this.toReplace = toReplace;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
