package com.velledex.common.config;

/**
 * Config for displaying dialog for acquiring "Usage permission"
 *
 */
public class DataUsagePermissionPromptConfig implements MoboConfigBase
{
  /**
   * Defines value to replace with local Application name when constructing dialog text
   */
  public static final String APPNAME_REPLACEMENT = "${APP_NAME}";

  private String dialogTitle = "Permission required";
  /**
   * APPNAME_REPLACEMENT is left in the text. A custom text should keep the placeholder if the app
   * name is wanted.
   */
  private String dialogText = "Please allow \"" + APPNAME_REPLACEMENT + "\" in \"Usage access\" to acquire data usage";

  public String getDialogText()
  {
    return dialogText;
  }

  public String getDialogTitle()
  {
    return dialogTitle;
  }

  public void setDialogText(String dialogText)
  {
    this.dialogText = dialogText;
  }

  public void setDialogTitle(String dialogTitle)
  {
    this.dialogTitle = dialogTitle;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {

  }

}
