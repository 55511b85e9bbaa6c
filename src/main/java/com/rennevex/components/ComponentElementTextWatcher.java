/*
 * Mirrors text edits into the pipeline and tells the owning element about them. On each change it
 * stores the whole text under the out key, reapplies the given style to the given text view, then
 * calls fireComponentChanged. The other two callbacks do nothing.
 */
package com.rennevex.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class ComponentElementTextWatcher implements TextWatcher {
    private String textStyle = null;


    private BaseComponentElement componentElement;
    private Pipeline pipeline;
    private String pipelineOutKey;
    private TextView text;


    /**
     * Leaves text and textStyle null; they are still passed to applyTextViewStyle on each change.
     */
    public ComponentElementTextWatcher(BaseComponentElement componentElement, Pipeline pipeline, String pipelineOutKey) {
        this.componentElement = componentElement;
        this.pipeline = pipeline;
        this.pipelineOutKey = pipelineOutKey;
    }

    public ComponentElementTextWatcher(BaseComponentElement componentElement, Pipeline pipeline, String pipelineOutKey, String style, TextView text) {
        this.componentElement = componentElement;
        this.pipeline = pipeline;
        this.pipelineOutKey = pipelineOutKey;
        this.textStyle = style;
        this.text = text;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (pipelineOutKey != null) {
            // The whole current text is stored, not only the changed range. A null key skips
            // storing, but styling and notification still run.
            pipeline.addOut(pipelineOutKey, "" + s);
        }
        ViewUtils.applyTextViewStyle(text, textStyle);
        componentElement.fireComponentChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }
}
