/*
 * Editable text field with a drop-down of suggestions taken from a JSON array in the pipeline.
 * getView reads the in and out binding keys and shows the label, or else the value, of any object
 * already stored under the out key. It builds a sorted list of display strings from the array and
 * configures length, lines, input type and style from attributes. On each text change a watcher
 * looks for an array entry whose "value" equals the typed text, ignoring case. It keeps that entry
 * as chosenObject and writes it to the out binding. isValid checks the length bounds and, when
 * force_list_value is set, membership in the display list, and on success writes chosenObject out
 * again.
 */
package com.rennevex.components;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.InstantAutoComplete;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextInputAutocompleteComponentElement extends ClickableComponentElement
  implements ValidationComponentElementDecorator.Validable {

  private InstantAutoComplete autoCompleteText;
  /**
   * Display strings built from the pipeline array. isValid uses them for the force_list_value
   * check.
   */
  private ArrayList<String> labelValueList;
  private Boolean forceListValue;
  /**
   * -1 means no lower bound. max uses the same convention for the upper bound.
   */
  private int min = -1;
  private int max = -1;
  /**
   * Set by the text watcher on a match. It is replaced only by a later match and is never cleared
   * when the text stops matching.
   */
  private JSONObject chosenObject = null;
  private String bindingOut = null;

  public TextInputAutocompleteComponentElement(BaseActivity context, ComponentModel component,
    Pipeline pipeline) {
    super(context, component, pipeline);
  }

  @Override
  public View getView(ViewGroup root) {

    View v = inflateDefaultLayout();
    autoCompleteText = (InstantAutoComplete) ViewUtils.viewById(v, R.id.autoCompleteTextView);

    String bindingIn = component.getBinding().get("in");
    bindingOut = component.getBinding().get("out");
    // May be null. Both the list-building loop and the text watcher check for that before
    // iterating.
    JSONArray jsonArray = (JSONArray) pipeline.getIn(bindingIn);

    String hint = getParsedAttributes().getString("placeholder");

    min = getIntComponentAttribute("min_chars", -1);
    max = getIntComponentAttribute("max_chars", -1);
    int numberOfLines = getIntComponentAttribute("lines", 1);
    Boolean showInput = getComponentAttribute("show_input", true);
    forceListValue = getComponentAttribute("force_list_value", false);
    String textStyle = (String) getComponentAttribute("text_style");
    String placeholderStyle = (String) getComponentAttribute("placeholder_text_style");

    // Automatically shows autocomplete options after given characters
    Integer autoCompleteAfter = getIntComponentAttribute("autocomplete_after", -1);

    // Optional max_length attribute in element component
    Integer maxLength = getIntComponentAttribute("max_length", 0);
    // The default of 0, or any negative value, installs no filter. A positive value replaces all
    // existing filters with a single length limit.
    if (maxLength > 0) {
      autoCompleteText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }
    // Limit the drop-down height
    autoCompleteText.setDropDownHeight(getViewUtils().dpToPx(190));

    // The cast needs the stored output to be a JSONObject, which is what the text watcher writes
    // there.
    JSONObject storedValue = (JSONObject) pipeline.getOut(bindingOut);

    if (storedValue != null) {
      String label = storedValue.optString("label");
      // If there is no label in object
      // show value
      if (label.isEmpty()) {
        // org.json's optString returns "" for a missing key, so this also covers objects that have
        // no "label" at all.
        label = storedValue.optString("value");
      }
      autoCompleteText.setText(label);
    }
    else {
      autoCompleteText.setText("");
    }

    // the list that contains only label-value format, without showing duplicates
    labelValueList = new ArrayList<>();

    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject currentObject = jsonArray.optJSONObject(i);

        String value = currentObject.optString("value");
        String label = currentObject.optString("label");
        String labelValueString;

        // If value and label are the same, don't show two same rows
        if (value.equals(label) || label.equals("")) {
          labelValueString = value;
        }
        // if label and value are not the same, combine them using new - line
        else {
          labelValueString = label + "\n" + value;
        }
        labelValueList.add(labelValueString);
      }
    }
    // Sorting uses the whole display string, so entries that have a label are ordered by that
    // label.
    Collections.sort(labelValueList);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
      android.R.layout.simple_list_item_1,
      labelValueList);
    autoCompleteText.setAdapter(adapter);

    autoCompleteText.setThreshold(autoCompleteAfter);

    String gravity = getStringComponentAttribute("gravity");
    if (gravity != null) {
      int gravityView = ViewUtils.fromComponentGravityToViewGravity(gravity);
      autoCompleteText.setGravity(gravityView);
    }

    ViewUtils.setViewColors(getParsedAttributes(), autoCompleteText);

    if (numberOfLines == 1) {
      autoCompleteText.setSingleLine();
    }
    else {
      autoCompleteText.setLines(numberOfLines);
    }

    Number textSize = getComponentAttribute("text_size", 1F);
    float autoCompleteTextSize = ViewUtils.fromComponentTextSizeToSP(autoCompleteText.getContext(), textSize);
    autoCompleteText.setTextSize(autoCompleteTextSize);

    autoCompleteText.setHint(ViewUtils.convertToHtmlStyle(hint, placeholderStyle));

    getViewUtils().setPaddingForEditTextFromAttributes(getParsedAttributes(), autoCompleteText);

    if (!showInput) {
      autoCompleteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    // Because this runs after the show_input check, an email type replaces the password input type
    // when both are set.
    String type = getStringComponentAttribute("type");
    if ("email".equals(type)) {
      autoCompleteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    ViewUtils.applyTextViewStyle(autoCompleteText, textStyle);

    autoCompleteText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Split text if new line character exists
        // to get only the second part(value)
        String[] split = s.toString().split("\n");
        String value;
        if (split.length == 2) {
          value = split[1];
        }
        else {
          value = s.toString();
        }
        if (jsonArray != null) {
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject currentObject = jsonArray.optJSONObject(i);
            String currentValue = currentObject.optString("value");

            if (currentValue.equalsIgnoreCase(value)) {
              chosenObject = currentObject;
              // The pipeline output is updated on every matching keystroke, before any validation
              // runs.
              pipeline.addOut(bindingOut, currentObject);
              break;
            }
          }
        }
        ViewUtils.applyTextViewStyle(autoCompleteText, textStyle);
        fireComponentChanged();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    return v;
  }

  @Override
  protected String[] getTranslateAttributes() {
    return new String[] { "placeholder" };
  }

  @Override
  public boolean isValid() {
    // Starts false so that an element whose view was never built reports invalid.
    boolean valid = false;
    if (autoCompleteText != null) {
      valid = true;
      String s = autoCompleteText.getText().toString();
      if (min != -1 && s.length() < min) {
        valid = false;
      }
      if (valid && max != -1 && s.length() > max) {
        valid = false;
      }
      {
        // Compares against the display strings, so for an entry with a distinct label the text
        // must equal "label\nvalue", ignoring case.
        if (valid && forceListValue && !Utils.containsNoCase(labelValueList, s)) {
          valid = false;
        }
      }
    }

    // If no match ever happened, chosenObject is null and nothing is written.
    if (valid && chosenObject != null) {
      // Add chosen object to pipeline
      pipeline.addOut(bindingOut, chosenObject);
    }

    return valid;
  }

}
