/*
 * Wraps a labelled setup-wizard text field with a clear button. The constructor looks up the three
 * child views and registers this object as the field's text watcher. After each edit, the new text
 * goes to the wizard activity's setNameFieldsVisible, provided a listener has been set; setVisible
 * shows or fully hides the whole field.
 */
package app.di.component;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import f.g.setup.InputField;

public class InputFieldView implements InputField, TextWatcher {

  public static final int INPUT_LAYOUT =  LayoutRes.setup_wizard_input_field_and_label;
  public final View view;
  public final ImageView clearButton;
  public InputListener listener;
  public final TextView label;
  public final EditText editText;

  public InputFieldView(View view){
    this.view = view;
    this.label = view.findViewById(ViewIds.input_field_label);
    this.editText = view.findViewById(ViewIds.input_field_edit);
    this.clearButton = view.findViewById(ViewIds.input_field_clear);
    clearButton.setOnClickListener(new ClearTextClickListener(this));
    editText.addTextChangedListener(this);
  }

  @Override
  public String getValue() {
    return this.editText.getText().toString();
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    //no-op
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    //no-op
  }

  /**
   * Forwards the new text to the listener, if one is set.
   *
   * @param s
   */
  @Override
  public void afterTextChanged(Editable s) {
   // listener starts null, so edits are ignored until it is assigned. Once set, it must be a
   // SetupWizardListener or the cast fails.
   if(listener == null){
     return;
   }
    String targetValue = s.toString();
    SetupWizardListener sub = (SetupWizardListener) listener;
    sub.activity.setNameFieldsVisible(targetValue);
  }

  @Override
  public void setVisible(boolean visible) {
    // GONE rather than INVISIBLE, so a hidden field takes no layout space.
    view.setVisibility(
    		(visible) ?
    		  View.VISIBLE :
    		  View.GONE);
  }

  public interface InputListener {
  }
}
