/*
 * Holds the title, body and two button captions of a prompt asking the user to share anonymous
 * Wi-Fi data-usage figures. Each is preset to English text and can be replaced through its setter,
 * and validate requires all four to be non-null.
 */
package com.velledex.common.config;

public class DataCollectionPromptConfig implements MoboConfigBase {
  private String dialogTitle = "Anonymous Wi-Fi Data";
  private String dialogBody = "Do you agree to share anonymous information about the amount of data used while your device is on Wi-Fi? We would primarily use this information to improve our service.";
  private String dialogConfirmationButtonText = "Yes";
  private String dialogCancelButtonText = "No, thanks";

  public String getDialogBody() {
    return dialogBody;
  }

  public String getDialogCancelButtonText() {
    return dialogCancelButtonText;
  }

  public String getDialogConfirmationButtonText() {
    return dialogConfirmationButtonText;
  }

  public String getDialogTitle() {
    return dialogTitle;
  }

  public void setDialogBody(String dialogBody) {
    this.dialogBody = dialogBody;
  }

  public void setDialogCancelButtonText(String dialogCancelButtonText) {
    this.dialogCancelButtonText = dialogCancelButtonText;
  }

  public void setDialogConfirmationButtonText(String dialogConfirmationButtonText) {
    this.dialogConfirmationButtonText = dialogConfirmationButtonText;
  }

  public void setDialogTitle(String dialogTitle) {
    this.dialogTitle = dialogTitle;
  }

  /**
   * Fields are checked in the order title, body, confirm, cancel. The first null one throws, so
   * the message names only that field. Empty strings pass because only null is tested.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    if (this.dialogTitle == null) {
      throw new IllegalArgumentException("dialogTitle must not be null.");
    }
    if (this.dialogBody == null) {
      throw new IllegalArgumentException("dialogBody must not be null.");
    }
    if (this.dialogConfirmationButtonText == null) {
      throw new IllegalArgumentException("dialogConfirmationButtonText must not be null.");
    }
    if (this.dialogCancelButtonText == null)
      throw new IllegalArgumentException("dialogCancelButtonText must not be null.");
  }
}
