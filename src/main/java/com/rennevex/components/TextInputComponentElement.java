/*
 * Single text input whose settings are read once in the constructor and applied in getView.
 * getView sets the text to the translated "value" attribute, or to a non-empty stored pipeline
 * output, which takes priority. It then adds a ComponentElementTextWatcher for the out binding.
 * isValid applies the empty, regex, length and email rules to the current text.
 */
package com.rennevex.components;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

public class TextInputComponentElement extends BaseComponentElement
implements ValidationComponentElementDecorator.Validable {

  private static final Logger log = Logger.getLogger(TextInputComponentElement.class);

  private EditText editText;
  private String regex = "";
  private int min = -1;
  private int max = -1;
  private int numberOfLines = 1;
  private String hint;
  private boolean readOnly;
  private boolean allowEmpty;
  private String type;
  private int maxLength;

  @Override
  protected String[] getTranslateAttributes() {
    return new String[] { "placeholder", "value" };
  }

  public TextInputComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
    super(context, component, pipeline);
    // These fields are read only here, so getView and isValid use the attribute values from
    // construction time.
    regex = getComponentAttribute("regex", "");
    min = getIntComponentAttribute("min_chars", -1);
    max = getIntComponentAttribute("max_chars", -1);
    numberOfLines = getIntComponentAttribute("lines", 1);
    hint = getParsedAttributes().getString("placeholder");
    readOnly = getComponentAttribute("read_only", false);
    allowEmpty = getComponentAttribute("allow_empty", true);
    type = getStringComponentAttribute("type");

    // Optional max_length attribute in element component
    maxLength = getIntComponentAttribute("max_length", 0);

  }

  @Override
  public View getView(ViewGroup root) {

    View v = inflateDefaultLayout();
    String textStyle = (String)getComponentAttribute("text_style");
    editText = (EditText)ViewUtils.viewById(v, R.id.editText);

    if (maxLength > 0) {
      editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    editText.setLines(numberOfLines);
    editText.setMaxLines(numberOfLines);
    // Lines and max lines are both fixed to numberOfLines. A single line also switches the field
    // to single-line mode.
    if (numberOfLines == 1) {
      editText.setSingleLine(true);
    }

    ViewUtils.setViewColors(getParsedAttributes(), editText);
    ViewUtils.handleTextView(editText, this);

    if ("email".equals(type)) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
    String hintTextStyle = (String)getComponentAttribute("placeholder_text_style");
    editText.setHint(ViewUtils.convertToHtmlStyle(hint, hintTextStyle));
    getViewUtils().setPaddingForEditTextFromAttributes(getParsedAttributes(), editText);

    Boolean showInput = getComponentAttribute("show_input", true);

    // This runs after the email check, so hiding input overrides an email input type. The typeface
    // is set explicitly alongside the password transformation.
    if (!showInput) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      editText.setTypeface(Typeface.DEFAULT);
      editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    String value = (String)getParsedAttributes().get("value");

    String bindingOut = getBindingOut();
    if (bindingOut != null) {
      String outValue = (String)pipeline.getOut(bindingOut);
      // An empty or null stored output keeps the attribute value instead of blanking the field.
      if (!TextUtils.isEmpty(outValue)) {
        value = outValue;
      }
    }

    // The watcher is added before setText, so the initial text set below also reaches it.
    editText.addTextChangedListener(
        new ComponentElementTextWatcher(this, pipeline, bindingOut, textStyle, editText));

    if (value != null) {
      editText.setText(value);
    }
    if (readOnly) {
      // Read-only is enforced by disabling the whole field.
      editText.setEnabled(false);
    }

    return v;
  }

  @Override
  public boolean isValid() {
    boolean valid = true;
    // Needs editText, which is assigned only in getView.
    String s = editText.getText().toString();

    // Example: with allow_empty true, "" skips every check and is valid. With allow_empty false,
    // "" is invalid. Non-empty text always goes through all the rules.
    if (!allowEmpty || !s.isEmpty()) {
      if (s.isEmpty()) {
        valid = false;
      }
      if (valid && !regex.isEmpty()) {
        valid = Utils.checkPatternValid(regex, s);
      }
      if (valid && min != -1 && s.length() < min) {
        valid = false;
      }
      if (valid && max != -1 && s.length() > max) {
        valid = false;
      }
      if (valid && "email".equals(type)) {
        valid = Patterns.EMAIL_ADDRESS.matcher(s).matches();
      }
    }

    return valid;
  }
}
