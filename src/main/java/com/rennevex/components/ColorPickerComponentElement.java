/*
 * Shows a button painted with the current colour. Tapping it opens a ColorPickerDialog seeded with
 * that colour. A picked colour repaints the button and, when the element has a binding-out key, is
 * stored in the pipeline as hex. The current colour is read from the pipeline first, then from the
 * value attribute, then from the default.
 */
package com.rennevex.components;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.BackgroundDrawable;
import com.rennevex.widgets.ColorPickerDialog;

public class ColorPickerComponentElement extends ClickableComponentElement implements ColorPickerDialog.ColorPickerCallback {
    private static final Logger log = Logger.getLogger(ColorPickerComponentElement.class);

    private Button button;
    private final String title;
    private int borderColor;
    private final int borderWidth;
    /**
     * Used when neither the pipeline nor value gives a parseable colour; black when the default
     * attribute is empty.
     */
    private final int defaultColor;

    public ColorPickerComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
        StringObjectMap attributes = getParsedAttributes();
        this.title = attributes.getAndCast("title", "Select Color");
        String border = (String) attributes.get("border");
        this.borderColor = ViewUtils.parseColor(border);
        this.borderWidth = attributes.getInt("border_width", 0);
        String defaultColorString = getComponentAttribute("default");
        if (TextUtils.isEmpty(defaultColorString)) {
            this.defaultColor = Color.BLACK;
        } else {
            this.defaultColor = ViewUtils.parseColor(defaultColorString);
        }
    }

    @Override
    public View getView(ViewGroup root) {
        View v = inflateDefaultLayout();
        button = ViewUtils.viewById(v, R.id.button);

        // Read once while building; later changes come only through onPickColor.
        int color = parseColorValue();
        String gravity = getStringComponentAttribute("gravity");
        // onClick is overridden below to open the dialog, so this listener does not run the
        // inherited action flow.
        button.setOnClickListener(this);

        int gravityValue = ViewUtils.fromComponentGravityToViewGravity(gravity);
        button.setGravity(gravityValue);

        //adding padding to the button.
        ViewUtils viewUtils = getViewUtils();
        viewUtils.setPaddingFromAttributes(getParsedAttributes(),button);

        setButtonColor(color);
        return v;
    }

    /**
     * A new drawable is made on every call; the border colour and width stay fixed and only the
     * fill changes.
     */
    private void setButtonColor(int color) {
        BackgroundDrawable backgroundDrawable=BackgroundDrawable.create(color, borderColor, borderWidth);
        DeprecateUtils.setBackground(button,backgroundDrawable);
    }

    @Override
    protected String[] getTranslateAttributes() {
        return new String[]{"value"};
    }

    @Override
    protected boolean overrideDefaults() {
        return true;
    }

    /**
     * The pipeline value wins when non-empty. Then value is tried, then the default. For example,
     * a pipeline value of #FF0000 gives red. With an empty pipeline and a value of notacolor,
     * Color.parseColor throws, the exception is caught, and the default colour is returned.
     */
    private int parseColorValue() {
        String bindingOut = getBindingOut();
        String colorValue = null;
        if (bindingOut != null) {
            colorValue = this.pipeline.getOut(bindingOut);
        }
        if (TextUtils.isEmpty(colorValue)) {
            colorValue = getParsedAttributes().getString("value");
        }
        int color = defaultColor;
        if (!TextUtils.isEmpty(colorValue)) {
            try {
                color = Color.parseColor(colorValue);
            } catch (Exception e) {
                //swallowing exceptions so we won't crash because of illegal color string
            }
        }
        return color;
    }

    @Override
    public void onPickColor(int color) {
        setButtonColor(color);
        String bindingOut = getBindingOut();
        if (bindingOut != null) {
            String colorValue = ViewUtils.hexColor(color);
            pipeline.addOut(bindingOut, colorValue);
        }
    }

    @Override
    public void onCancel() {
        
    }

    @Override
    public void onClick(View v) {
        // The colour is parsed again on every tap, so the dialog opens at the latest pipeline
        // value.
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(parseColorValue(), title, this);
        dialog.show(context.getFragmentManager(), "color_picker");
    }
}
