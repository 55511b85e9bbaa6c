/*
 * Renders a read-only text component. getView inflates the default layout, styles the TextView
 * from the component attributes, fills in the text and puts a click listener on the surrounding
 * layout. The text comes from the "value" attribute or, when that is absent, from the pipeline
 * entry named by the binding-in key. updateValue runs again on every component change, so the
 * shown text follows both sources. When "first_word_color" is set, the first word is wrapped in an
 * HTML font tag and the whole text is rendered as HTML.
 */
package com.rennevex.components;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class TextComponentElement extends ClickableComponentElement {

  /**
   * Assigned only in getView, and updateValue writes into it, so getView must run before any
   * component change reaches updateValue.
   */
  private TextView textView;
  private String value = "";
  private String firstWordColor = "";
  private String firstWordTxt = "";

  public TextComponentElement(final BaseActivity context, final ComponentModel component,
      final Pipeline pipeline) {
    super(context, component, pipeline);
  }

  @Override
  public View getView(final ViewGroup root) {
    final View v = inflateDefaultLayout();

    textView = (TextView) ViewUtils.viewById(v, R.id.text);
    handleTextView(textView, this);
    // Must follow the assignment of textView above, because updateValue sets its text on that
    // field.
    updateValue();

    View textLayout = ViewUtils.viewById(v, R.id.textLayout);
    // The listener is attached to the enclosing textLayout view, not to textView itself.
    setViewClickListener(textLayout);

    // A layout direction of RTL switches the text view to right-to-left; any other value leaves the
    // inherited direction.
    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    return v;
  }

  /**
   * Takes its attributes from the given element. text_size defaults to 1 before conversion to SP,
   * and gravity is applied only when the attribute exists, so otherwise the layout's gravity
   * stays.
   */
  private void handleTextView(final TextView textView, BaseComponentElement componentElement) {
    ViewUtils.setViewColors(componentElement.getParsedAttributes(), textView);

    float textSize = ViewUtils.fromComponentTextSizeToSP(textView.getContext(),
        componentElement.getComponentAttribute("text_size", 1F));
    textView.setTextSize(textSize);

    ViewUtils.applyTextViewStyle(textView, componentElement.getStringComponentAttribute("text_style"));

    String gravityAttribute = (String) componentElement.getComponentAttribute("gravity");
    if (gravityAttribute != null) {
      int gravity = ViewUtils.fromComponentGravityToViewGravity(gravityAttribute);
      textView.setGravity(gravity);
    }

    boolean strike = componentElement.getComponentAttribute("strike_thru", false);
    if (strike) {
      int paintFlags = textView.getPaintFlags();
      // ORing the flag in keeps any paint flags that are already set.
      textView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
    }
  }

  private void updateValue() {
    // There are 2 possible sources of the text
    // Try to use constant from attributes if there is any
    value = getStringComponentAttribute("value");

    if (value == null) {
      // If no constants in attributes use value from pipeline
      String bindingIn = getBindingIn();
      // The cast needs the pipeline entry to be a String. Otherwise it throws ClassCastException,
      // and a missing entry leaves value null.
      value = (String) pipeline.get(bindingIn);
    }
    boolean fromHtml = getBooleanComponentAttribute("from_html", false);
    firstWordColor = getStringComponentAttribute("first_word_color");

    // Example: value "Hello world" and color "#ff0000" give firstSpace 5 and the text "<font
    // color='#ff0000'>Hello</font> world". HTML rendering is forced on so the tag is interpreted.
    // A null value skips this step.
    if (!TextUtils.isEmpty(firstWordColor) && value != null) {
      fromHtml = true;
      // A single-word text is colored as a whole
      int firstSpace = value.indexOf(' ');
      if (firstSpace < 0) {
        firstSpace = value.length();
      }
      firstWordTxt = value.substring(0, firstSpace);
      firstWordTxt = "<font color='" + firstWordColor + "'>" + firstWordTxt + "</font>";
      value = firstWordTxt + value.substring(firstSpace);
    }

    ViewUtils.setTextViewText(textView, fromHtml, value);
  }

  @Override
  protected void onComponentChanged() {
    super.onComponentChanged();
    // Re-reads both text sources, so a changed attribute or pipeline entry shows up without
    // rebuilding the view.
    updateValue();
  }
}
