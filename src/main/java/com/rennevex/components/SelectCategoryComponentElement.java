/*
 * Shows a single-line text field that suggests synonym names, next to a button that opens a
 * two-level category picker. The field and picker both draw on the JSON under the "in" binding:
 * "synonyms" maps names to ids, "categories" maps each category to its subcategory names and ids,
 * and "synonyms_names" goes to the picker as a string. The current choice is kept in one JSON
 * object, shown text to id, and written to the output binding on each text change and each picker
 * result. getView must run first, since it sets up every field that the result handler and isValid
 * read.
 */
package com.rennevex.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.popup.ExpandableSelectionActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.C;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryComponentElement extends BaseComponentElement implements
        ValidationComponentElementDecorator.Validable {

	private static final Logger log = Logger.getLogger(SelectCategoryComponentElement.class);
	
	/**
	 * Threshold of typed characters before suggestions appear, -1 when the attribute is absent;
	 * AutoCompleteTextView applies 1 for any value of zero or below.
	 */
	private final int autoCompleteAfter;
	private List<String> synonymsKeysList;
	private AutoCompleteTextView autoCompleteText;
	/**
	 * Category name to its subcategory names sorted ascending, filled in getView, sent to the
	 * picker and searched by isValid.
	 */
	protected HashMap<String, List<String>> categoryHashMap;
	private ImageButton selectButton;
	private String bindingOut;
	private JSONObject catObject;
	/**
	 * Selection sent to the output binding; the text watcher removes the old text's key before
	 * adding the new one, so it normally holds one entry.
	 */
	private JSONObject jsonObjectSelection;
	/**
	 * Tells this picker's result apart from others, which go to the superclass.
	 */
	private static final int REQ_CODE = 1000;
	private String hint;
	/**
	 * Set when the picker is opened and read when it returns, since the logo action must outlive
	 * the click.
	 */
	private String topBarLogoClickAction;
	private Handler handler;
	/**
	 * Left null until getView runs; isValid only unboxes it after checking that getView has built
	 * the text field.
	 */
	private Boolean forceListValue;

	public SelectCategoryComponentElement(BaseActivity context,
			final ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
		this.autoCompleteAfter = getIntComponentAttribute("autocomplete_after",
				-1);
		this.hint = getStringComponentAttribute("placeholder");
		this.handler = new Handler();
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[] {"to_select_image", "placeholder" };
	}

	public View getView(ViewGroup root) {

		View v = inflateDefaultLayout();
		String bindingIn = component.getBinding().get("in");
		// Without an "in" binding, or with nothing under it, the data is empty.
		JSONObject inData = (JSONObject) pipeline.get(bindingIn);
		final JSONObject data = inData != null ? inData : new JSONObject();

		// Name to id; a name with no entry gets an empty id wherever this is read.
		final JSONObject synonymsIdsJson = data.optJSONObject("synonyms");
		final JSONObject synonymsSubcategoriesJson = data.optJSONObject("synonyms_names");
		String value = getComponentAttribute("value", "");
		this.forceListValue = getComponentAttribute("force_list_value", false);

		this.jsonObjectSelection = new JSONObject();
		bindingOut = getBindingOut();

		this.catObject = data.optJSONObject("categories");

		List<String> catList;
		// Without an "in" binding no synonyms are offered, and the select button only logs an
		// error.
		if (bindingIn != null) {
			this.synonymsKeysList = JsonUtils.objectKeysToStringList(synonymsIdsJson);
		} else {
			this.synonymsKeysList = new ArrayList<String>();
		}
		catList = JsonUtils.objectKeysToStringList(catObject);

		this.categoryHashMap = new HashMap<String, List<String>>();
		// For example {"Fruit": {"pear": "7", "apple": "3"}} gives "Fruit" to [apple, pear].
		for (String category : catList) {
			final List<String> subCategories = JsonUtils.objectKeysToStringList(catObject.optJSONObject(category));
			Collections.sort(subCategories);
			this.categoryHashMap.put(category, subCategories);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, synonymsKeysList);

		autoCompleteText = (AutoCompleteTextView) ViewUtils.viewById(v,
				R.id.autoCompleteTextView);
		autoCompleteText.setSingleLine(true);
		String gravity = getStringComponentAttribute( "gravity");
		if ( gravity != null ) {
			int gravityView = ViewUtils.fromComponentGravityToViewGravity( gravity );
			autoCompleteText.setGravity( gravityView );
		}
		ViewUtils.handleTextView(autoCompleteText, this);
		autoCompleteText.setAdapter(adapter);
		autoCompleteText.setThreshold(autoCompleteAfter);

		autoCompleteText.setHint(ViewUtils.convertToHtmlStyle(hint, "italic"));
		
		// A value already written to the output takes precedence over the "value" attribute, and
		// its first key becomes the shown text.
		final JSONObject valueFromOut = (JSONObject) pipeline.getOut(bindingOut);
		if ( valueFromOut != null ) {
			autoCompleteText.setText(valueFromOut.keys().next());
			fireComponentChanged();
		} else {
			if (value != null) {
				autoCompleteText.setText(value);
				// The text watcher is attached below, so the shown default is written to the
				// output here, as the watcher would.
				if (value.length() > 0) {
					try {
						// With value "pear" and synonyms {"pear": "7"} this stores {"pear": "7"};
						// without synonyms the id is empty.
						jsonObjectSelection.put(value, synonymsIdsJson != null ? synonymsIdsJson.optString(value) : "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pipeline.addOut(bindingOut, jsonObjectSelection);
				}
				fireComponentChanged();
			}
		}
		getViewUtils().setPaddingForEditTextFromAttributes(getParsedAttributes(), autoCompleteText);
		selectButton = (ImageButton) ViewUtils.viewById(v,
				R.id.buttonTextSelect);
		String imageUrl = (String) getComponentAttribute("to_select_image");
		ViewUtils.populateImageView(context,  imageUrl, selectButton);
		
		// Attached only after the initial text is set, so setting it above does not reach this
		// watcher.
		autoCompleteText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					final String name = s.toString();
					String synonymId = "";
					if (synonymsIdsJson != null) {
						// optString gives an empty string for a name that has no synonym, so free
						// text is stored with an empty id.
						synonymId = synonymsIdsJson.optString(name);
					}
					jsonObjectSelection.put(name, synonymId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pipeline.addOut(bindingOut, jsonObjectSelection);
				fireComponentChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Typing "pe" then "a" removes "pe" here and adds "pea" in onTextChanged, so stale
				// keys do not pile up.
				jsonObjectSelection.remove(s.toString());

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if ( bindingIn == null ) {
					log.e("in missing for component: " + component.getComponent() );
				} else {
					// Without a "categories" object the click does nothing.
					if ( catObject != null ) {
						Intent i = new Intent(context, ExpandableSelectionActivity.class);
						i.putExtra("extra_list_data",   categoryHashMap);
						i.putExtra("extra_pipeline", pipeline.toJsonString( true ));
						i.putExtra("extra_synonyms", synonymsSubcategoriesJson != null ? synonymsSubcategoriesJson.toString() : null );
						
						// A missing "selection_screen" object falls back to an empty one, so every
						// optString below yields an empty string.
						JSONObject selectionAttributes = getComponent().getJson().optJSONObject("attributes").optJSONObject("selection_screen");
						if (selectionAttributes == null) {
							selectionAttributes = new JSONObject();
						}
						i.putExtra("extra_selection_attributes",   selectionAttributes.toString());
						
						String selectedImageUrl = parseAttributeValue(selectionAttributes.optString( "selected_image" ));
						String openedImageUrl = parseAttributeValue(selectionAttributes.optString( "category_opened_image" ));
						String closedImageUrl = parseAttributeValue(selectionAttributes.optString( "category_closed_image" ));
						JSONObject header = selectionAttributes.optJSONObject( "header" );
						String topBarLogoUrl = header != null ? parseAttributeValue(header.optString( "image" )) : null;
						topBarLogoClickAction = parseAttributeValue(selectionAttributes.optString ( "popup_logo_action"));
						
						i.putExtra("extra_selection_image", selectedImageUrl);
						i.putExtra("extra_category_opened_image", openedImageUrl);
						i.putExtra("extra_category_closed_image", closedImageUrl);
						i.putExtra( "extra_logo", topBarLogoUrl );
						i.putExtra( "direction", getLayoutDirection());
						
						// Disabled so the picker cannot open twice; onActivityResult enables it
						// again for any result code.
						selectButton.setEnabled(false);
						startActivityForResult(i, REQ_CODE);
					}
				}
			}
		});
		getViewUtils().setPaddingFromAttributes(getParsedAttributes(), autoCompleteText);
		ViewUtils.setViewBackgroundColors(getParsedAttributes(), v);
		
		return v;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQ_CODE ) {
			selectButton.setEnabled(true);
			if ( resultCode == Activity.RESULT_OK ) {
				autoCompleteText.clearFocus();
				// The picker returns the chosen subcategory and the category it sits under.
				String selection = data.getStringExtra("extra_selection");
				String group = data.getStringExtra("extra_headers");
				// setText runs the watcher, which stores the synonym id (or empty); the put below
				// then overwrites it with the id from the categories, e.g. group "Fruit" and
				// "apple" gives "3".
				autoCompleteText.setText(selection);
				try {
					this.jsonObjectSelection.put(selection, catObject.optJSONObject(group).optString(selection));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pipeline.addOut(bindingOut,jsonObjectSelection);
			} else if ( resultCode == C.RESULT_ACTION ) {
				// top bar logo was clicked in the selection screen
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if ( !TextUtils.isEmpty(topBarLogoClickAction)) {
							fireComponentEvent(component, topBarLogoClickAction, null);
						}
						
					}
				}, 1000);
				
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Non-empty text is valid; with force_list_value, the text must also match, ignoring case, a
	 * synonym name or any subcategory name, e.g. "APPLE" passes when "apple" is listed.
	 */
	public boolean isValid() {
		boolean valid = false;
		if ( autoCompleteText != null ) {
			final String s = autoCompleteText.getText().toString();
			if ( s.length() > 0 ) {
				valid = true;
			} else {
				valid = false;
			}
			if ( forceListValue ) {
				// Synonyms are checked first, and the category lists only when no synonym matched,
				// stopping at the first list that contains the text.
				boolean contains = Utils.containsNoCase(this.synonymsKeysList, s);
				if ( categoryHashMap != null && !contains ) {
					Collection<List<String>> lists = categoryHashMap.values();
					for (List<String> list : lists) {
						contains = Utils.containsNoCase(list, s);
						if ( contains ) {
							break;
						}
					}
				}
				valid &= contains;
			}
		}
		return valid;
	}
	
	@Override
	protected boolean overrideDefaults() {
		return true;
	};

}
