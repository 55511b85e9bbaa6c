/*
 * Wraps another component element's view in a layout that adds an error indicator image, and shows
 * or hides that image and a configured set of other elements according to the wrapped element's
 * validity. Validation stays off until a true Boolean is stored in the pipeline's internal values
 * under the view model's name plus ":activate_validation", for example
 * "email:activate_validation"; until then every check reports valid. getView has to run before
 * isValid can toggle the indicator, because getView is what assigns errorIndicatorView, and each
 * component change re-runs the check through onComponentChanged.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class ValidationComponentElementDecorator extends BaseComponentElementDecorator {

    public static final String PIPELINE_INTERNAL_KEY = ":activate_validation";

    private static final Logger log = Logger.getLogger(ValidationComponentElementDecorator.class);

    public interface Validable {
        boolean isValid();
    }

    private String onErrorIndicator;
    private View errorIndicatorView;
    /**
     * Names of other elements whose visibility follows the invalid state, read from the
     * on_error_visible array.
     */
    private Set<String> onErrorVisible;
    private String pipelineKey;

    public ValidationComponentElementDecorator(BaseComponentElement baseComponentElement) {
        super(baseComponentElement);

        JSONArray onErrorVisible = (JSONArray) getComponentAttribute("on_error_visible");
        this.onErrorVisible = JsonUtils.arrayToStringSet(onErrorVisible);
        String onErrorIndicator = (String) getComponentAttribute("on_error_indicator");
        this.onErrorIndicator = parseAttributeValue(onErrorIndicator);

        this.pipelineKey = getPipelineKey(baseComponentElement);
    }

    public static String getPipelineKey(BaseComponentElement baseComponentElement) {
        return baseComponentElement.getComponent().getViewModel().getName() + PIPELINE_INTERNAL_KEY;
    }

    @Override
    protected View getView(ViewGroup container) {
        //wrap component with error indicator view
        ViewGroup wrapper = (ViewGroup) inflateDefaultLayout();
        ImageView view = (ImageView) ViewUtils.viewById(wrapper, R.id.imageDecoratorIsInvalid);
        if (!TextUtils.isEmpty(onErrorIndicator)) {
            ImageFetcher.getAsyncImageView(context, onErrorIndicator, view);
            errorIndicatorView = view;

            // Paddings are given in dp and converted to pixels; a missing attribute means no
            // padding on that side.
            int paddingTop = getIntComponentAttribute("on_error_indicator_padding_top", 0);
            int paddingRight = getIntComponentAttribute("on_error_indicator_padding_right", 0);
            ViewUtils viewUtils = new ViewUtils(context);
            // In RTL layouts the start edge is the right one, so passing the right padding as
            // start keeps it on the physical right in both directions.
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                view.setPaddingRelative(viewUtils.dpToPx(paddingRight),viewUtils.dpToPx(paddingTop), 0, 0);
            } else {
                // LTR
                view.setPaddingRelative(0, viewUtils.dpToPx(paddingTop), viewUtils.dpToPx(paddingRight), 0);
            }
        } else {
            errorIndicatorView = null;
        }

        View baseView = baseComponentElement.getView(container);
        // Index 0 puts the wrapped view ahead of the indicator among the wrapper's children.
        wrapper.addView(baseView, 0);

        Boolean valid = isValid();
        boolean visible = !valid;
        getViewElement().changeVisibilityDeferred(visible, onErrorVisible);

        return wrapper;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        boolean activateValidation = false;
        try {
            // A missing value casts to a null Boolean whose unboxing throws, so it lands in the
            // catch and validation stays off.
            activateValidation = (Boolean) pipeline.getInternal(pipelineKey);
        } catch (Exception e) {
            // nothing set yet
            log.d("activation validation not set for: " + pipelineKey);
        }
        if (activateValidation) {
            valid = baseComponentElement.isValid();
        }

        // visible indicator if not valid and activate validation
        int visibility = valid ? View.GONE : View.VISIBLE;
        if (errorIndicatorView != null) {
            errorIndicatorView.setVisibility(visibility);
        }
        // Runs even when no indicator image is configured, so the listed elements still react to
        // the result.
        getViewElement().changeVisibility(!valid, onErrorVisible);

        return valid;
    }

    @Override
    protected void onComponentChanged() {
        isValid();
    }

    @Override
    public List<String> getPreloadImages() {
        return Collections.singletonList(onErrorIndicator);
    }
}
