/*
 * Text input paired with an image button that opens SelectionActivity to pick an entry from a
 * list. A click reads the pipeline entry named by the binding-in key and turns it into a string
 * list. It then starts the activity with that list, the current text, the selected image, the
 * pipeline as JSON and the layout direction. onActivityResult puts the returned selection into the
 * field and keeps it in lastSelection. The next getView writes that selection to the out binding
 * before reading the out binding back into the field. isValid checks the regex and length bounds.
 */
package com.rennevex.components;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.popup.SelectionActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class TextInputSelectComponentElement extends BaseComponentElement
implements ValidationComponentElementDecorator.Validable {

  private static final Logger log = Logger.getLogger(TextInputSelectComponentElement.class);

  private EditText editText;
  private String regex = "";
  private int min = -1;
  private int max = -1;
  /**
   * Holds a selection returned by SelectionActivity until the next getView writes it to the
   * pipeline.
   */
  private String lastSelection;
  private String toSelectImage;
  private Integer maxLength;

  /**
   * Identifies this element's request in onActivityResult. Any other request code is passed to the
   * superclass.
   */
  private static final int REQ_CODE = 1000;

  @Override
  protected String[] getTranslateAttributes() {
    return new String[] { "selected_image", "to_select_image" };
  }

  public TextInputSelectComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
    super(context, component, pipeline);

    toSelectImage = getStringComponentAttribute("to_select_image");
    maxLength = getIntComponentAttribute("max_length", 0);
  }

  @Override
  public List<String> getPreloadImages() {
    // Always returns one element, which is null when "to_select_image" is not set.
    return Collections.singletonList(toSelectImage);
  }

  @Override
  public View getView(ViewGroup root) {

    View v = inflateDefaultLayout();
    editText = (EditText)ViewUtils.viewById(v, R.id.editText);
    ImageButton selectButton = (ImageButton)ViewUtils.viewById(v, R.id.buttonTextSelect);

    if (maxLength > 0) {
      editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    // Re-read on each getView, so isValid uses the values from the most recent build.
    regex = getComponentAttribute("regex", "");
    min = getIntComponentAttribute("min_chars", -1);
    max = getIntComponentAttribute("max_chars", -1);

    String textStyle = (String)getComponentAttribute("text_style");

    String placeholderStyle = (String)getComponentAttribute("placeholder_text_style");
    String placeholder = getComponentAttribute("placeholder", "");
    editText.setHint(ViewUtils.convertToHtmlStyle(placeholder, placeholderStyle));
    getViewUtils().setPaddingForEditTextFromAttributes(getParsedAttributes(), editText);
    ViewUtils.handleTextView(editText, this);

    ViewUtils.setViewBackgroundColors(getComponentAttribute("button_color"),
      getComponentAttribute("button_border"),
      getIntComponentAttribute("button_border"),
      0,
      selectButton,
      null);

    String bindingOut = getBindingOut();
    // The pending selection is written once and then cleared, so later rebuilds read the pipeline
    // value instead.
    if (lastSelection != null) {
      if (bindingOut != null) {
        pipeline.addOut(bindingOut, lastSelection);
      }
      lastSelection = null;
    }

    if (bindingOut != null) {
      String s = (String)pipeline.getOut(bindingOut);
      if (s != null) {
        editText.setText(s);
      }
    }
    editText.addTextChangedListener(
      new ComponentElementTextWatcher(this, pipeline, bindingOut, textStyle, editText));

    ViewUtils.populateImageView(context, toSelectImage, selectButton);

    // The click handler reads the component back from this tag rather than using the field.
    selectButton.setTag(R.id.TAG_COMPONENT, component);

    selectButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        ComponentModel component = (ComponentModel)view.getTag(R.id.TAG_COMPONENT);

        String bindingIn = component.getBinding().get("in");

        // A missing binding or missing pipeline data shows a toast instead of opening the
        // selection screen.
        if (bindingIn == null) {
          Utils.showToast(context, "in missing for component: " + component.getComponent());
        }
        else {
          // The cast needs the pipeline entry to be a JSONArray.
          JSONArray data = (JSONArray)pipeline.get(bindingIn);
          if (data == null) {
            Utils.showToast(context, "data not available in pipeline component: " + component.getComponent());
          }
          else {
            ArrayList<String> listData = JsonUtils.arrayToStringList(data);

            Intent intent = new Intent(context, SelectionActivity.class);

            intent.putExtra("extra_list_data", listData);
            intent.putExtra("extra_selection", editText.getText().toString());
            intent.putExtra("extra_selection_image", getStringComponentAttribute("selected_image"));
            intent.putExtra("extra_pipeline", pipeline.toJsonString(true));
            intent.putExtra("direction", getLayoutDirection());

            startActivityForResult(intent, REQ_CODE);
          }
        }
      }

    });

    getViewUtils().setPaddingFromAttributes(getParsedAttributes(), editText);

    ViewUtils.setViewBackgroundColors(getParsedAttributes(), v);

    return v;
  }

  @Override
  protected boolean overrideDefaults() {
    return true;
  }

  @Override
  public boolean isValid() {
    boolean valid = true;
    String value = editText.getText().toString();
    if (!regex.isEmpty()) {
      valid = Utils.checkPatternValid(regex, value);
    }
    // As in the other inputs these bounds are inclusive: with min 3 and max 10 lengths 3 to 10
    // pass.
    if (min != -1) {
      // Because & does not short-circuit, every check runs. With no regex and no bounds, even
      // empty text is valid.
      valid = valid & (value.length() >= min);
    }
    if (max != -1) {
      valid = valid & (value.length() <= max);
    }

    return valid;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQ_CODE:
      if (resultCode == Activity.RESULT_OK) {
        String selection = data.getStringExtra("extra_selection");

        if (selection != null) {
          // The selection is kept even when editText is null, so it still reaches the pipeline at
          // the next getView.
          lastSelection = selection;
          if (editText != null) {
            editText.setText(selection);
          }
        }
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
