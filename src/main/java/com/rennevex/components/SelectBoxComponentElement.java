/*
 * Shows a list of JSON items and lets the user pick one item or several of them. The items come
 * from one or more comma-separated pipeline inputs, or from the device's email contacts. getView
 * wires the child views and the toolbar, then starts LoadDataTask, which merges the sources on a
 * worker thread; when sorting is on, items are ordered by label and then by value. onPostExecute
 * stores the result in listJson, and onDataLoaded builds either a multi-select adapter or a
 * single-select adapter. Select-all, deselect-all, search filtering and the count label all check
 * for the multi-select adapter and do nothing until one has been built.
 */
package com.rennevex.components;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.adapters.SamplesTextAdapter;
import com.rennevex.adapters.SelectBoxAdapter;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Performance;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validable supplies isValid for form validation, and OnQueryTextListener lets the search view
 * filter the multi-select list as the user types.
 */
public class SelectBoxComponentElement extends BaseComponentElement implements ValidationComponentElementDecorator.Validable, SearchView.OnQueryTextListener {

	private static final Logger log = Logger.getLogger(SelectBoxComponentElement.class);
	
	/**
	 * The first %d is the selected count and the second is the total, giving a label such as "3
	 * selected of 10".
	 */
	public static final String LABEL_FORMAT = "%d selected of %d";
	
	private static final String DEFAULT_EMPTY_TEXT = "No Items";
	private static final String DEFAULT_LOADING_TEXT = "Loading...";
	
	/**
	 * Java runs these initializers only after the superclass constructor returns, so each
	 * attribute is read once per instance at that point.
	 */
	boolean multiple = getBooleanComponentAttribute("select_multiple", false);
	boolean allowEmpty = getBooleanComponentAttribute("allow_empty", false);
	boolean showValue = getBooleanComponentAttribute("show_value", true);
	/**
	 * The checked and unchecked images are passed only to the multi-select adapter; imgSelectedUrl
	 * goes only to the single-select adapter.
	 */
	private String imageCheckedUrl = (String) getComponentAttribute("image_checked");
	private String imageUncheckedUrl = (String) getComponentAttribute("image_unchecked");
	private final String imgSelectedUrl = (String) getComponentAttribute("selected_image");
	private final String emptyText = getComponentAttribute("empty_text", DEFAULT_EMPTY_TEXT);
	private final String loadingText = getComponentAttribute("loading_text", DEFAULT_LOADING_TEXT);
	
	private RelativeLayout toolbarLayout; 
	private ImageView selectAllImageView;
	private ImageView deselectAllImageView;
	private TextView loadingTextView;
	private ProgressBar progressBar;
	private TextView amountTextView;
	private TextView emptyTextView;
	private SearchView searchView;
	
	private final String selectAllImageUrl = (String) getComponentAttribute("select_all_image");
	private final String deselectAllImageUrl = (String) getComponentAttribute("deselect_all_image");
	private final String searchImageUrl = (String) getComponentAttribute("search_image");
	
	/**
	 * When false, single-select rows get no click listener, so the list can only be viewed.
	 */
	private final boolean selectionEnabled = getBooleanComponentAttribute("selection", true);
	private final String dividerColor = getComponentAttribute("divider_color", "");
	/**
	 * The height is in dp and is converted to pixels in getView.
	 */
	private final int dividerHeight = getIntComponentAttribute("divider_height", 1);
	/**
	 * Sorting uses a TreeSet, so two items whose label and value match ignoring case collapse into
	 * one; the unsorted path keeps duplicates in source order.
	 */
	private final boolean sorted = getBooleanComponentAttribute("sorted", true);
	
	private ListView list;
	private SelectBoxAdapter multipleAdapter;
	
	/**
	 * Stays null until LoadDataTask finishes. Code that reads it checks multipleAdapter first, and
	 * that adapter is only created after this field is set.
	 */
	private JSONArray listJson;
	
	private SamplesTextAdapter singleAdapter;
	
	public SelectBoxComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public List<String> getPreloadImages() {
		return null;
	}

	@Override
	public View getView(ViewGroup root) {
		
		View v = inflateDefaultLayout();
		
		list = (ListView) ViewUtils.viewById(v, R.id.list);
		selectAllImageView = (ImageView) ViewUtils.viewById(v, R.id.select_all);
		deselectAllImageView = (ImageView) ViewUtils.viewById(v, R.id.deselect_all);
		loadingTextView = (TextView) ViewUtils.viewById(v, R.id.loading_text);
		progressBar = (ProgressBar) ViewUtils.viewById(v, R.id.progress);
		amountTextView = (TextView) ViewUtils.viewById(v, R.id.toolbar_text);
		toolbarLayout = (RelativeLayout) ViewUtils.viewById(v, R.id.toolbar_layout);
		emptyTextView = (TextView) ViewUtils.viewById(v, R.id.empty_text);
		searchView = (SearchView) ViewUtils.viewById(v, R.id.search_view);
		
		emptyTextView.setText(emptyText);
		loadingTextView.setText(loadingText);
		
		// Search listeners are attached only in multi-select mode, because setupToolbar hides the
		// search view otherwise.
		if (multiple) {
			searchView.setOnQueryTextListener(this);
			// Opening search hides the toolbar buttons and the count to make room for the field.
			// Closing it restores them using the same attributes as setupToolbar, where INVISIBLE
			// keeps the button's space.
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectAllImageView.setVisibility(View.GONE);
					deselectAllImageView.setVisibility(View.GONE);
					amountTextView.setVisibility(View.GONE);
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					selectAllImageView.setVisibility(getBooleanComponentAttribute("select_all_button", true) ? View.VISIBLE : View.INVISIBLE);
					deselectAllImageView.setVisibility(getBooleanComponentAttribute("deselect_all_button", true) ? View.VISIBLE : View.INVISIBLE);
					amountTextView.setVisibility(View.VISIBLE);
					// Returning false lets SearchView carry out its default close behaviour.
					return false;
				}
			});
		}
		
		if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			toolbarLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		
		ViewUtils vu = getViewUtils();
		
		vu.setPaddingFromAttributes(getParsedAttributes(), v);
		
		// dividerColor is parsed here on every getView, and dividerHeight is turned from dp into
		// pixels.
		list.setDivider(new ColorDrawable(ViewUtils.parseColor(dividerColor)));
		list.setDividerHeight(vu.dpToPx(dividerHeight));
		
		// The toolbar is set up before loading starts, so its label is blank until data arrives.
		setupToolbar();
		
		// Loading starts last, because onPreExecute changes the visibility of views that are only
		// looked up above.
		onLoadData();
		
		return v;
	}
	
	private void setupToolbar() {
		if (!multiple) {
			toolbarLayout.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);
		} else {
			boolean showSearch = getBooleanComponentAttribute("show_search", true);
			boolean selectAllExists = getBooleanComponentAttribute("select_all_button", true);
			boolean deselectAllExists = getBooleanComponentAttribute("deselect_all_button", true);
			
			if (selectAllExists) {
				selectAllImageView.setVisibility(View.VISIBLE);
				selectAllImageView.setOnClickListener(new MultipleSelectAllOnClickListener());
				ImageFetcher.getAsyncImageView(context, selectAllImageUrl, selectAllImageView);
			} else {
				selectAllImageView.setVisibility(View.INVISIBLE);
			}
			
			if (deselectAllExists) {
				deselectAllImageView.setVisibility(View.VISIBLE);
				deselectAllImageView.setOnClickListener(new MultipleDeselectAllOnClickListener());
				ImageFetcher.getAsyncImageView(context, deselectAllImageUrl, deselectAllImageView);
			} else {
				deselectAllImageView.setVisibility(View.INVISIBLE);
			}
			
			if (showSearch) {
				searchView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(searchImageUrl)) {
					// Looks up the SearchView's own search button by its framework id name, so
					// that a custom image can be loaded into it.
					int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
					ImageView v = (ImageView) searchView.findViewById(searchImgId);
					ImageFetcher.getAsyncImageView(context, searchImageUrl, v);
				}
			} else {
				searchView.setVisibility(View.GONE);
			}
			
			// multipleAdapter does not exist yet at this point, so this call only clears the count
			// label.
			updateToolbar();
		}
	}
	
	private void onLoadData() {
		String in = getBindingIn();
		
		if (in != null) {
			// Each comma-separated name becomes one source, handled in order; spaces are not
			// trimmed, so "a, b" yields " b". With no input binding no task runs and listJson
			// stays null.
			final String[] dataSources = in.split(",");
			LoadDataTask loadList = new LoadDataTask();
			Utils.execute(loadList, dataSources);
		}
	}
	
	@Override
	protected String[] getTranslateAttributes() {
		// Divider, sorting, selection and item-styling attributes are not in this list.
		return new String[] {
				"select_multiple", 
				"allow_empty", 
				"show_value", 
				"image_checked",
				"image_unchecked", 
				"selected_image",
				"empty_text",
				"loading_text",
				"select_all_image",
				"deselect_all_image",
				"search_image",
				"show_search",
				"select_all_button", 
				"deselect_all_button"
			};
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and are the only steps that touch views;
	 * doInBackground reads the pipeline and contacts on a worker thread.
	 */
	private class LoadDataTask extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadingTextView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			Collection<JSONObject> items;
			// If asked to sort the list on creation, the list itself is created with a TreeSet
			if (sorted) {
				items = newSortedCollection();
			} else {
				items = new ArrayList<>();
			}
			
			for (String dataSource : params) {
				// This exact source name reads the device's email contacts instead of the
				// pipeline.
				if (dataSource.equals("mobile:contact_list.emails")) {
					List<JSONObject> phoneContacts = importPhoneContacts(context);
					items.addAll(phoneContacts);
				} else {
					// A source missing from the pipeline returns null and is skipped; the cast
					// expects each present source to be a JSONArray.
					JSONArray pipelineList = (JSONArray) pipeline.getIn(dataSource);
					if (pipelineList != null) {
						for (int i = 0; i < pipelineList.length(); i++) {
							// optJSONObject gives null for entries that are not objects; those
							// are skipped, as neither the list nor the sorted set can hold them.
							JSONObject item = pipelineList.optJSONObject(i);
							if (item != null) {
								items.add(item);
							}
						}
					}
				}
			}

			// The array is filled in the collection's iteration order, so a sorted set yields a
			// sorted list.
			return new JSONArray(items);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			progressBar.setVisibility(View.GONE);
			loadingTextView.setVisibility(View.GONE);
			// listJson has to be assigned before onDataLoaded, which reads it right away.
			listJson = result;
			onDataLoaded();
		}
		
	}
	
	/**
	 * This class holds the click implementation for multi selection deselect all
	 */
	private class MultipleDeselectAllOnClickListener implements View.OnClickListener {
		/**
		 * With nothing selected the click does nothing. With every item selected, everything is
		 * cleared at once. Only a partial selection asks for confirmation first: for example, 3 of
		 * 10 selected shows the dialog, while 10 of 10 clears directly.
		 */
		@Override
		public void onClick(final View v) {
			if (multipleAdapter != null) {
				int selectedCount = multipleAdapter.getSelectedCount();
				if (selectedCount != 0) {
					if (selectedCount != listJson.length()) {
						new AlertDialog.Builder(context)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Are you sure?")
						.setMessage("All contacts will be deselected. Continue?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								multipleDeselectAllImpl();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
					} else {
						multipleDeselectAllImpl();
					}
				}
			}
		}
	}
	
	/**
	 * This class holds the click implementation for multi selection select all
	 */
	private class MultipleSelectAllOnClickListener implements View.OnClickListener {
		/**
		 * The reverse of deselect-all. With 0 of 10 selected, everything is selected at once; with
		 * 3 of 10, a dialog asks first; with 10 of 10, nothing happens.
		 */
		@Override
		public void onClick(final View v) {
			if (multipleAdapter != null) {
				int selectedCount = multipleAdapter.getSelectedCount();
				if (selectedCount != listJson.length())  {
					if (selectedCount != 0) {
						new AlertDialog.Builder(context)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Are you sure?")
						.setMessage("All contacts will be selected. Continue?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								multipleSelectAllImpl();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
					} else {
						multipleSelectAllImpl();
					}
				}
			}
		}
	}

	/**
	 * Import phone contacts with their email as string ({@link JSONArray} with {@link JSONObject} inside).
	 * This method is a blocking action held on the current thread.
	 * @param context The context from which the method is called. Cannot be null
	 * @return The resulting phone contacts from email search. <br>Will have the following structure:
	 * <pre>
	 * <code>
	 * [
	 *   {"label":"<display name>", "value":"<email>"},
	 *   ...
	 * ]
	 * </code>
	 * </pre>
	 */
	public static List<JSONObject> importPhoneContacts(Context context) {
		// The timing request is ended in finally, so it closes on the early return and on
		// exceptions too.
		Performance.Request r = Performance.start("import_contacts", null);
		try {
			List<JSONObject> contactsList = new ArrayList<JSONObject>();
			String[] projection = {
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, 
				ContactsContract.CommonDataKinds.Email.DATA
			};
			ContentResolver cr = context.getContentResolver();
	        // The email table holds one row per address, so a contact with two addresses yields
	        // two items that share a label.
	        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,  projection, null, null, null);
	        if (cursor == null) {
	        	log.w("Failed to get cursor for " + ContactsContract.CommonDataKinds.Email.CONTENT_URI);
	        	return contactsList;
	        }
	        int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
	        int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
	        while (cursor.moveToNext()) {
	            String displayName = cursor.getString(displayNameIndex);
	            String email = cursor.getString(emailIndex);
	            try {
					// putOpt leaves out a key whose value is null, so a row without a display name
					// produces an item with no "label".
					JSONObject jsonContact = new JSONObject()
					.putOpt("label", displayName)
					.putOpt("value", email);
					contactsList.add(jsonContact);
				} catch (JSONException ignore) { }
	        }
	        cursor.close();
	        return contactsList;
		} finally {
			r.end();
		}
	}

	/************************
	 * Validation Interface *
	 ************************/
	@Override
	public boolean isValid() {
		// allow_empty makes the component valid in every case. In multi-select mode at least one
		// selected item is needed, so the component is invalid before data loads. In single-select
		// mode the output binding must hold a value in the pipeline.
		boolean valid = true;
		if (!allowEmpty) {
			if (multiple) {
				if (multipleAdapter == null || multipleAdapter.getSelectedCount() <= 0) {
					valid = false;
				}
			} else {
				String out = getBindingOut();
				JSONObject outValue = (JSONObject) pipeline.getOut(out);
				if (outValue == null) {
					valid = false;
				}
			}
		}
		return valid;
	}
	/*****************************
	 * END Validation Interface *
	 ****************************/
	
	public void notifyChange() {
		// onDataLoaded and the single-select click handler call this after the list or the
		// selection changes.
		fireComponentChanged();
	}
	
	@Override
	protected void onComponentChanged() {
		// Refreshes the count label and redraws the visible rows, so that their selected state
		// matches the adapter.
		super.onComponentChanged();
		updateToolbar();
		list.invalidateViews();
	}
	
	public void onDataLoaded() {
		// An empty result builds no adapter and skips notifyChange, so the toolbar buttons stay
		// inactive.
		if (listJson.length() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			emptyTextView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			
			String out = getBindingOut();
			
			if (multiple) {
				// The multi-select adapter receives the pipeline, the output binding and this
				// component, together with the check images and the layout direction.
				multipleAdapter = new SelectBoxAdapter(context, listJson, pipeline, out, this, 
						imageCheckedUrl, imageUncheckedUrl, showValue, getLayoutDirection());
				list.setAdapter(multipleAdapter);
			} else {
				// Both lists are filled in parallel with one entry per item, in listJson order, so
				// a row position indexes stringList, imageUrlList and listJson alike.
				ArrayList<String> stringList = new ArrayList<>(listJson.length());
				ArrayList<String> imageUrlList = new ArrayList<>(listJson.length());
				prepareSingleListData(stringList, imageUrlList);
				
				singleAdapter = new SamplesTextAdapter(context, R.layout.select_box_listitem_sample_text, 
						stringList, imageUrlList, imgSelectedUrl, showValue, 
						listJson, getLayoutDirection());
				singleAdapter.setSelectionAttributes(
						getBooleanComponentAttribute("show_v_image", true),
						ViewUtils.parseColor(getComponentAttribute("selection_background_color", "#FFFFFF")),
						ViewUtils.parseColor(getComponentAttribute("selection_border_color", "#FFFFFF")),
						ViewUtils.parseColor(getComponentAttribute("selection_text_color", "#000000")),
						ViewUtils.fromComponentTextSizeToSP(context, 
								getComponentAttribute("selection_text_size", 1)));
				ViewUtils vu = getViewUtils();
				singleAdapter.setItemAttributes(
						vu.dpToPx(getIntComponentAttribute("item_border_width", 0)),
						vu.dpToPx(getIntComponentAttribute("internal_padding", 0)),
						vu.dpToPx(getIntComponentAttribute("item_min_height", 48)),
						ViewUtils.parseColor(getComponentAttribute("item_background_color", "#FFFFFF")),
						ViewUtils.parseColor(getComponentAttribute("item_text_color", "#000000")),
						ViewUtils.fromComponentTextSizeToSP(context, 
								getComponentAttribute("item_text_size", 1)),
						ViewUtils.parseColor(getComponentAttribute("item_border_color", "#FFFFFF"))
						);
				list.setAdapter(singleAdapter);
				
				// Restores an earlier single selection that is already stored under the output
				// binding.
				JSONObject selected = (JSONObject) pipeline.getOut(out);
				
				if (selected != null) {
					String value = selected.optString("value");
					String label = selected.optString("label", "");
					// This rebuilds the row string's first line the way prepareSingleListData
					// does, so setSelected can find the row by it. The -1 tells the adapter no row
					// position is known yet.
					if (value.equals(label) || (!showValue && TextUtils.isEmpty(label))) {
						singleAdapter.setSelected(value, -1);						
					} else {
						singleAdapter.setSelected(label + "\n" + value, -1);
					}
				}
				
				if (selectionEnabled) {
					list.setOnItemClickListener(new SingleListOnItemClickListener());
				}
			}
			
			notifyChange();
		}
	}

	/**
	 * Builds the row text. For example, label "France" and value "fr" give "France\nfr" with
	 * show_value on and "France" with it off. An empty label with show_value off gives "fr". When
	 * label and value are equal, a single copy is shown.
	 */
	private void prepareSingleListData(ArrayList<String> stringList,
			ArrayList<String> imageUrlList) {
		for (int i = 0; i < listJson.length(); i++) {
			JSONObject currentObject = listJson.optJSONObject(i);
			
			String value = currentObject.optString("value");
			String label = currentObject.optString("label");
			String imageUrl = parseAttributeValue(currentObject.optString("image"));
			if (value.equals(label)) {
				if (showValue) {
					stringList.add(value);					
				} else {
					stringList.add(label);
				}
			} else {
				if (showValue) {
					stringList.add(label + "\n" + value);
				} else {
					if (!TextUtils.isEmpty(label)) {
						stringList.add(label);
					} else {
						stringList.add(value);
					}
				}
			}
			
			if (!TextUtils.isEmpty(imageUrl)) {
				imageUrlList.add(imageUrl);
			} else {
				// "NONE" fills the slot of an item without an image, so imageUrlList stays the
				// same length as stringList.
				imageUrlList.add("NONE");
			}
		}
	}
	
	private class SingleListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View currentChild,
				int position, long id) {
			
			
			// Each row string is either the bare text or "label\nvalue". The part after the first
			// newline, or the whole string, is matched against each item's "value". With values
			// hidden the row shows only the label, so the value is read from the row's item.
			String rowText = (String) singleAdapter.getItem(position);
			String[] split = rowText.split("\n");
			String value;
			
			if (split.length > 1) {
				value = split[1];
			} else if (!showValue) {
				value = listJson.optJSONObject(position).optString("value");
			} else {
				value = split[0];
			}
			
			JSONObject selectedItem = null;
			
			// The search stops at the first item whose value matches, so the earliest of several
			// items sharing a value wins. If none matches, selectedItem stays null and addOut
			// receives that null.
			for (int i = 0; i < listJson.length() && selectedItem == null; i++) {
				JSONObject currentObject = listJson.optJSONObject(i);
				String currentValue = currentObject.optString("value");
				if (currentValue.equals(value)) {
					selectedItem = currentObject;
				}
			}
			
			// Unlike the restore step in onDataLoaded, this passes the real row position along
			// with the row text.
			singleAdapter.setSelected(rowText, position);
			String out = getBindingOut();
			pipeline.addOut(out, selectedItem);
			notifyChange();
		}
		
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (multipleAdapter != null) {
			// Filtering is delegated to the adapter's Filter; returning true marks the text change
			// as handled.
			multipleAdapter.getFilter().filter(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false lets SearchView handle the submit in its default way.
		return false;
	}
	
	/**
	 * Copies every item of listJson into a new array and hands it to the adapter as the full
	 * selection.
	 */
	private void multipleSelectAllImpl() {
		if (multipleAdapter != null) {
			JSONArray checkedJson = new JSONArray();
			
			for (int i = 0; i < listJson.length(); i++) {
				checkedJson.put(listJson.opt(i));
			}
			
			multipleAdapter.setSelected(checkedJson);
		}
	}
	
	private void multipleDeselectAllImpl() {
		if (multipleAdapter != null) {
			// Passing an empty array clears every selected item.
			JSONArray checkedJson = new JSONArray();
			multipleAdapter.setSelected(checkedJson);
		}
	}
	
	/**
	 * Runs the blocking contacts query on the calling thread, then sorts the results and removes
	 * duplicates the same way the sorted list does.
	 */
	public static SortedSet<JSONObject> importPhoneContactsSorted(Context context) {
		TreeSet<JSONObject> collection = newSortedCollection();
		List<JSONObject> contacts = importPhoneContacts(context);
		collection.addAll(contacts);
		return collection;
	}

	/**
	 * Orders items by label ignoring case, and breaks ties by value. For example, two items
	 * labelled "anna" and "Anna" with values "a@x" and "b@x" put "a@x" first. A missing label
	 * reads as "", so such items sort before labelled ones.
	 */
	private static TreeSet<JSONObject> newSortedCollection() {
		return new TreeSet<JSONObject>(new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				String lhsValue = lhs.optString("label");
				String rhsValue = rhs.optString("label");
				if (lhsValue.compareToIgnoreCase(rhsValue) == 0) {
					lhsValue = lhs.optString("value");
					rhsValue = rhs.optString("value");
				}
				return lhsValue.compareToIgnoreCase(rhsValue);
			}
		});
	}
	
	/**
	 * Shows text such as "3 selected of 10" only in multi-select mode with a non-empty loaded
	 * list; otherwise the label is set to blank.
	 */
	public void updateToolbar() {
		String label = "";
		if(multiple && multipleAdapter != null) {
			int total = listJson.length();
			int selected = multipleAdapter.getSelectedCount();
			if (total > 0) {
				label = String.format(LABEL_FORMAT, selected, total);
			}
		}
		amountTextView.setText(label);
	}	
}
