/*
 * Wraps another component element so a subclass can add behaviour around it, while the wrapped
 * element keeps the attributes, view element, request-code mapping, saved state, result handling
 * and displayability. Create and destroy calls reach both objects, the decorator first.
 */
package com.rennevex.components;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;

import java.util.Locale;

/**
 * Wraps another component element and delegates most of its behaviour to it.
 */
public abstract class BaseComponentElementDecorator extends BaseComponentElement {

    private final static Logger log = Logger.getLogger(BaseComponentElementDecorator.class);

    protected BaseComponentElement baseComponentElement;

	public BaseComponentElementDecorator(BaseComponentElement baseComponentElement) {
		// The base constructor parses attributes and takes the activity's current view element for
		// the decorator itself; getViewElement below ignores that copy and asks the wrapped
		// element.
		super(baseComponentElement.context, baseComponentElement.component, baseComponentElement.pipeline);
		this.baseComponentElement = baseComponentElement;
	}
	
	@Override
	public StringObjectMap getParsedAttributes() {
		// The boolean and integer attribute getters go through this method, so they read the
		// wrapped element's map.
		return baseComponentElement.getParsedAttributes();
	}

    @Override
    public ViewElement getViewElement() {
        return baseComponentElement.getViewElement();
    }

    @Override
    public void setViewElement(ViewElement viewElement) {
        baseComponentElement.setViewElement(viewElement);
    }

	@Override
	protected int getLayoutResource() {
		// extract the component layout according to the class name
		String clazz = getClass().getSimpleName();
		// omit the ComponentElementDecorator suffix
        String compName = clazz.substring(0,clazz.length() - "ComponentElementDecorator".length());

        // put underscores to separate words, the name is lower cased below
		StringBuilder sb = new StringBuilder("component_decorator_");
        // For a class named RequiredFieldComponentElementDecorator the prefix is RequiredField,
        // which yields component_decorator_required_field after lower-casing.
        sb.append(compName.charAt(0));
        for (int i = 1; i < compName.length(); i++) {
            char ch = compName.charAt(i);
			if (Character.isUpperCase(ch)) {
				sb.append('_');
            }
            sb.append(ch);
		}

        String layoutVariant = getLayoutVariant();
		if (layoutVariant != null) {
			sb.append('_').append(layoutVariant);
		}
		// get layout by name from application resources.
        String result = sb.toString().toLowerCase(Locale.ENGLISH);
		int res = context.getResources().getIdentifier(result,
				"layout", context.getPackageName());

		// getIdentifier returns 0 when no layout has that name, so the shared stub layout is used.
		if (res == 0) {
            log.w("layout resource missing: " + result);
			res = R.layout.layout_component_stub;
		}
		return res;
	}

	@Override
	public void onCreate() {
		// Each object registers its own local receivers and keeps its own destroyed flag.
		super.onCreate();
		baseComponentElement.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		baseComponentElement.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		baseComponentElement.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isDisplayable() {
		return baseComponentElement.isDisplayable();
	}

	@Override
	public void onActivityResultFromActivity(int requestCode, int resultCode,
			Intent data) {
		baseComponentElement.onActivityResultFromActivity(requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The generated request code lands in the wrapped element's map, so result routing, the
		// map getter and state saving below also delegate to keep one mapping.
		baseComponentElement.startActivityForResult(intent, requestCode);
	}

	@Override
	public SparseIntArray getComponentRequestCode() {
		return baseComponentElement.getComponentRequestCode();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		baseComponentElement.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
		baseComponentElement.onRestoreInstanceState(outState);
	}

	@Override
    protected boolean overrideDefaults() {
        return baseComponentElement.overrideDefaults();
    }
}
