package f.g.setup;

/**
 * Simple abstraction for an input field.
 */
public interface InputField {
	/**
	 * Get value of field.
	 * @return field value
	 */
	String getValue();

	/**
	 * Set the visibility of this field
	 * @param visible true if visible,
	 */
	void setVisible(boolean visible);

}
