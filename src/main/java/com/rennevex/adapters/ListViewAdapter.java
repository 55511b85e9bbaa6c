package com.rennevex.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.StringObjectMap;
import com.rennevex.util.ViewUtils;

import java.util.List;

/**
 * the list view adapter
 */
public class ListViewAdapter extends ArrayAdapter<String> {

  /**
   * the data
   */
  private final List<String> data;

  /**
   * the context
   */
  private final BaseActivity context;

  /**
   * the row attributes
   */
  private final StringObjectMap rowAttributes;
  private final ViewUtils viewUtils;

  /**
   * Creates a new instance of <code>ListViewAdapter</code>.
   *
   * @param context the context
   * @param resource the resource
   * @param adapterData the data
   * @param rowAttributes the row attributes
   */
  public ListViewAdapter(BaseActivity context, int resource,
      List<String> adapterData, StringObjectMap rowAttributes) {
    // The list is passed to the base adapter too, so the base class counts and fetches the same
    // items shown here.
    super(context, resource, adapterData);

    this.rowAttributes = rowAttributes;
    this.data = adapterData;
    this.context = context;
    this.viewUtils = new ViewUtils(context);
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // A new TextView is built for every call; convertView is not reused.
    TextView label = new TextView(context);
    // Row attributes are shared by all rows; "value" is overwritten with the current item right
    // before each row is styled.
    rowAttributes.put("value", data.get(position));
    viewUtils.handleTextView(label, rowAttributes, context);
    return label;
  }

  /**
   * Drop-down rows use the same styling as the main view.
   */
  @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView label = new TextView(context);
    rowAttributes.put("value", data.get(position));
    viewUtils.handleTextView(label, rowAttributes, context);
    return label;
  }
}
