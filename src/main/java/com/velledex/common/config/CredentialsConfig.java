/*
 * Holds the labels for the password and confirm-password prompts, plus the nested username
 * settings, each with an English default. validate limits passwordLabel to 20 characters and then
 * delegates to the username settings.
 */
package com.velledex.common.config;

public class CredentialsConfig implements MoboConfigBase {
  private static final int LABEL_MAX_LEN = 20;
  private static final long serialVersionUID = -2188234064017598958L;
  private UsernameConfig username = new UsernameConfig();
  private String passwordLabel = "Enter password:";
  private String passwordConfirmLabel = "Confirm password:";

  public String getPasswordConfirmLabel() {
    return passwordConfirmLabel;
  }

  public String getPasswordLabel() {
    return passwordLabel;
  }

  public UsernameConfig getUsername() {
    return username;
  }

  public void setPasswordConfirmLabel(String passwordConfirmLabel) {
    this.passwordConfirmLabel = passwordConfirmLabel;
  }

  public void setPasswordLabel(String passwordLabel) {
    this.passwordLabel = passwordLabel;
  }

  public void setUsername(UsernameConfig username) {
    this.username = username;
  }

  /**
   * Only passwordLabel is length-checked, and its 15-character default fits the 20 limit. If the
   * label check throws, username.validate is never reached.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    ConfigUtils.validateFieldLength("passwordLabel", passwordLabel, LABEL_MAX_LEN);
    username.validate();
  }
}
