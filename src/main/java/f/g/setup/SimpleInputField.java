package f.g.setup;

/**
 * InputField implementation holding a fixed value.
 */
public class SimpleInputField implements InputField {

	public final String value;
	/**
	 * Construct SimpleInputField
	 * @param value string value
	 */
	public SimpleInputField(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Visibility has no effect on a fixed value, so this does nothing.
	 */
	@Override
	public void setVisible(boolean visible) {
		// noop
	}

}
