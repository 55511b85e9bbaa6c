/*
 * Binds a list of JSON objects to rows that show an image, a title and a source line, and marks
 * the row whose "url" equals the selected string. Row height, text sizes and frame weights are
 * read from a row-attribute map once, in the constructor, and getView applies them on every bind.
 * The selection and the click listener are plain fields read during getView, so changing either
 * shows only on rows bound afterwards. Each row's image gets the shared click listener and carries
 * the row's url as its tag.
 */
package com.rennevex.adapters;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The list select adapter
 */
public class ListSelectArrayAdapter extends ArrayAdapter<JSONObject> {

  /**
   * the data
   */
  private final List<JSONObject> data;

  /**
   * the context
   */
  private final BaseActivity context;

  /**
   * the row attributes
   */
  private final StringObjectMap rowAttributes;

  /**
   * the row height
   */
  private final int rowHeight;

  /**
   * the header text size
   */
  private final float headerTextSize;

  /**
   * the text size
   */
  private final float textSize;

  /**
   * the selected item
   */
  private String selected;

  /**
   * the image preview url
   */
  private final String imgPreviewUrl;

  /**
   * the image selected url
   */
  private final String imgSelectedUrl;

  /**
   * the text weight
   */
  private final double textWeight;

  /**
   * the image weight
   */
  private final double imageWeight;
  /**
   * Read when a row is bound. Set it before rows are drawn, or rows already bound keep the earlier
   * value, which is null at first.
   */
  private View.OnClickListener onClickListener;
  private int direction;

  /**
   * Creates a new instance of <code>ListSelectArrayAdapter</code>.
   *
   * @param context the context
   * @param resource the resource
   * @param adapterData the data
   * @param rowAttributes the row attributes
   * @param viewUtils the view utils
   * @param imgPreviewUrl the image preview url
   * @param imgSelectedUrl the image selected url
   * @param direction the layout direction
   */
  public ListSelectArrayAdapter(BaseActivity context, int resource,
      List<JSONObject> adapterData, StringObjectMap rowAttributes, ViewUtils viewUtils,
      String imgPreviewUrl, String imgSelectedUrl, int direction) {
    // The data is not handed to ArrayAdapter, so its own list stays empty; getCount and getView
    // read the data field instead.
    super(context, resource);

    this.rowAttributes = rowAttributes;
    this.data = adapterData;
    this.context = context;
    // Row height in pixels, from the "height" attribute in dp, with 100 passed as the fallback.
    this.rowHeight = viewUtils.dpToPx(rowAttributes.getAndCast("height", 100));
    Number headerTextSize = rowAttributes.getAndCast("header_text_size", 1f);
    this.headerTextSize = ViewUtils.fromComponentTextSizeToSP(context, headerTextSize);
    Number textSize = rowAttributes.getAndCast("text_size", 1f);
    this.textSize = ViewUtils.fromComponentTextSizeToSP(context, textSize);
    this.imgPreviewUrl = imgPreviewUrl;
    this.imgSelectedUrl = imgSelectedUrl;
    selected = null;
    // NaN is the fallback for a missing weight; it tells applyLayoutParams to leave that frame's
    // layout params alone.
    this.textWeight = rowAttributes.getAndCast("text_weight", Double.NaN).doubleValue();
    this.imageWeight = rowAttributes.getAndCast("image_weight", Double.NaN).doubleValue();
    this.direction = direction;
  }

  /**
   * Sets selected.
   *
   * @param selected the selected
   */
  public void setSelected(String selected) {
    this.selected = selected;
  }

  /**
   * Gets selected.
   *
   * @return the selected
   */
  public String getSelected() {
    return selected;
  }

  @Override public int getCount() {
    return data.size();
  }

  @Override public View getView(int position, View v, ViewGroup parent) {

    // Recycled row views are reused as they are, so the properties below are set again on each
    // bind rather than only on inflation.
    if (v == null) {
      v = ViewUtils.inflate(context.getLayoutInflater(), R.layout.layout_component_list_select_item);
    }

    final JSONObject jsonObject = data.get(position);
    // optString gives "" for a missing key, so url is never null and the equals check below needs
    // no null test.
    final String url = jsonObject.optString("url");
    final String source = jsonObject.optString("source");
    final String image = jsonObject.optString("image");
    String title = jsonObject.optString("title");
    final LinearLayout itemLayout = ViewUtils.viewById(v, R.id.layoutListSelectItem);
    final ImageView imageSelected = ViewUtils.viewById(v, R.id.selected);
    final ImageView imageView = ViewUtils.viewById(v, R.id.image);
    final ImageView imageOpen = ViewUtils.viewById(v, R.id.imageOpen);
    final TextView textTitle = ViewUtils.viewById(v, R.id.title);
    final TextView textUrl = ViewUtils.viewById(v, R.id.url);
    final ViewGroup textFrame = ViewUtils.viewById(v, R.id.textFrameLayout);
    final ViewGroup imageFrame = ViewUtils.viewById(v, R.id.imageFrameLayout);
    final LinearLayout row = ViewUtils.viewById(v, R.id.row);
    final LinearLayout textLinearLayout = ViewUtils.viewById(v, R.id.textLinearLayout);

    LinearLayout.LayoutParams itemLayoutParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
    row.setLayoutParams(itemLayoutParams);

    applyLayoutParams(textFrame, textWeight);
    applyLayoutParams(imageFrame, imageWeight);

    ImageFetcher.getAsyncImageView(context, imgPreviewUrl, imageOpen);

    // A row is in one of three states: no selection exists, the row is the selected one, or
    // another row is selected. Only the first state uses the grey background and skips the
    // row-attribute colors. The selected row gets the "selected" colors, the check image and a
    // white item background.
    if (selected == null) {
      imageSelected.setVisibility(View.GONE);
      itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_eeeeee));
    } else if (url.equals(selected)) {
      ViewUtils.setViewBackgroundColors(rowAttributes, v, "selected");
      ViewUtils.populateImageView(context, imgSelectedUrl, imageSelected);
      itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

    } else {
      ViewUtils.setViewBackgroundColors(rowAttributes, v);
      imageSelected.setVisibility(View.GONE);
    }

    textTitle.setTextSize(headerTextSize);
    textTitle.setText(title);

    textUrl.setTextSize(textSize);
    textUrl.setText(source);

    // Text is right-aligned only for RTL; other directions leave the layout's gravity as it is.
    if (direction == View.LAYOUT_DIRECTION_RTL) {
      textLinearLayout.setGravity(Gravity.RIGHT);
    }
    ImageFetcher.getAsyncImageView(context, image, imageView);
    // The tag lets the shared listener from getOnClickListener tell which row's image was clicked.
    imageView.setTag(url);
    imageView.setOnClickListener(getOnClickListener());
    return v;
  }

  private void applyLayoutParams(ViewGroup layout, double weight) {
    // Example: text_weight 2 and image_weight 1 give the text frame weight 2.0 and the image frame
    // weight 1.0, and each frame keeps its existing width and height.
    if (!Double.isNaN(weight)) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
      // The frame's current params must be LinearLayout.LayoutParams, or the cast above throws
      // ClassCastException. A new object is built because this constructor is where the weight is
      // set.
      LinearLayout.LayoutParams newParams =
          new LinearLayout.LayoutParams(params.width, params.height, (float) weight);
      layout.setLayoutParams(newParams);
    }
  }

  /**
   * Gets on click listener.
   *
   * @return the on click listener
   */
  public View.OnClickListener getOnClickListener() {
    return onClickListener;
  }

  /**
   * Sets on click listener.
   *
   * @param onClickListener the on click listener
   */
  public void setOnClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }
}
