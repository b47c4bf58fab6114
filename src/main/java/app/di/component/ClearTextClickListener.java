/*
 * Click handler that clears the owning InputFieldView's edit field by setting its text to the
 * empty string.
 */
package app.di.component;

import android.view.View;

public final class ClearTextClickListener implements View.OnClickListener {
  public final InputFieldView owner;

  public ClearTextClickListener(final InputFieldView owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(final View view) {
    owner.editText.setText("");
  }
}
