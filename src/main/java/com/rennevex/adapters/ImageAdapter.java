package com.rennevex.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

import java.util.List;

/**
 * The type Image adapter.
 */
public class ImageAdapter extends BaseAdapter {

  /**
   * the context
   */
  private BaseActivity context;

  /**
   * the urls
   */
  private List<String> urls;

  /**
   * the selected
   */
  private String selected = null;

  /**
   * the current Selected
   */
  private int currentSelected;

  /**
   * the selected image
   */
  private String imgSelectedUrl;

  /**
   * the image preview url
   */
  private String imgPreviewUrl;

  /**
   * the image width
   */
  private final int imageWidth;

  /**
   * the image height
   */
  private final int imageHeight;

  /**
   * the scale type
   */
  private String scaleType;

  /**
   * the zoom listener
   */
  private OnZoomClicked zoomListener;

  /**
   * Creates a new instance of <code>ImageAdapter</code>.
   *
   * @param context the context
   * @param urls the urls
   * @param imgSelectedUrl the image selected url
   * @param imgPreviewUrl the image preview url
   * @param scaleType the scale type
   * @param imageWidth the image width
   * @param imageHeight the image height
   * @param zoomListener the zoom listener
   */
  public ImageAdapter(BaseActivity context, List<String> urls, String imgSelectedUrl,
      String imgPreviewUrl, String scaleType, int imageWidth, int imageHeight,
      OnZoomClicked zoomListener) {
    this.context = context;
    this.urls = urls;
    this.imgSelectedUrl = imgSelectedUrl;
    this.imgPreviewUrl = imgPreviewUrl;
    this.scaleType = scaleType;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.zoomListener = zoomListener;
  }

  @Override public int getCount() {
    return urls.size();
  }

  @Override public Object getItem(int position) {
    return position;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(final int position, View v, ViewGroup parent) {
    final String url = urls.get(position);
    ViewHolder vh;
    if (v == null) {
      v = ViewUtils.inflate(context.getLayoutInflater(), R.layout.layout_component_image_select_gallary_item);
      vh = new ViewHolder();
      vh.selected = ViewUtils.viewById(v, R.id.selected);
      vh.image = ViewUtils.viewById(v, R.id.image);
      vh.zoom = ViewUtils.viewById(v, R.id.zoom);
      v.setTag(vh);
    } else {
      vh = (ViewHolder) v.getTag();
    }
    //Set size
    if (imageHeight != 0) {
      ViewGroup.LayoutParams imageLayoutParams = vh.image.getLayoutParams();
      imageLayoutParams.height = imageHeight;
      vh.image.setLayoutParams(imageLayoutParams);
    }
    ViewUtils.setImageScaleType(scaleType, vh.image);
    showSelectionMark(url, vh.selected, position);
    ImageFetcher.getAsyncImageView(context, url, vh.image);

    // Without a listener the zoom icon is hidden; the click handler is still attached but cannot
    // be reached through that hidden icon.
    if (zoomListener == null) {
      vh.zoom.setVisibility(View.GONE);
    } else {
      ImageFetcher.getAsyncImageView(context, imgPreviewUrl, vh.zoom);
    }
    // The position is stored on the view so a recycled row reports its current position, not the
    // one it was created with.
    vh.zoom.setTag(Integer.valueOf(position));

    vh.zoom.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Integer zoomPosition = (Integer) v.getTag();
        zoomListener.onZoomClicked(zoomPosition);
      }
    });
    return v;
  }

  private void showSelectionMark(String url, ImageView imageSelected, int position) {
    // With currentSelected at -1, the first row whose url equals the selection takes the mark and
    // fixes currentSelected; later rows with the same url stay unmarked.
    if (url.equals(selected) && (currentSelected == position || currentSelected == -1)) {
      ViewUtils.populateImageView(context, imgSelectedUrl, imageSelected);
      currentSelected = position;
    } else {
      imageSelected.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Sets selected.
   *
   * @param selected the selected
   * @param position the position
   */
  public void setSelected(String selected, int position) {
    // Pass -1 when only the value is known; the first row that shows it claims the selection.
    this.selected = selected;
    currentSelected = position;
  }

  /**
   * Gets selected.
   *
   * @return the selected
   */
  public String getSelected() {
    return selected;
  }

  private static class ViewHolder {

    ImageView selected;
    ImageView image;
    ImageView zoom;
  }

  /**
   * The Zoom listener.
   */
  public interface OnZoomClicked {

    /**
     * On zoom clicked.
     *
     * @param position the position
     */
    void onZoomClicked(int position);
  }
}
