/*
 * Shows a grid of image URLs grouped under the keys of a pipeline "in" object, writes the tapped
 * URL to the "out" binding, and lets the user add their own picture from the camera or gallery. A
 * picked picture is copied to a private temp file, sent to a crop screen, uploaded, and its
 * returned URL is put at the head of the grid and selected. The constructor reads the sizing, crop
 * and grid attributes; getView builds the spinner and grid and wires their listeners.
 * onActivityResult chains the steps by request code: gallery or camera, then crop, then upload.
 * cameraFileUri links the camera launch to its result, so it is saved and restored with the
 * instance state.
 */
package com.rennevex.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.popup.ImageZoomActivity;
import com.rennevex.adapters.ImageAdapter;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.ServerAPI;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.GridViewInScrollView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validity depends only on whether the adapter holds a selection, unless allow_empty is set.
 */
public class ImageSelectComponentElement extends BaseComponentElement implements ValidationComponentElementDecorator.Validable {

	private static final Logger log = Logger.getLogger(ImageSelectComponentElement.class);

	/**
	 * Request codes tell results apart in onActivityResult; REQ_CODE_ZOOM has no case there, so a
	 * zoom result only reaches super.
	 */
	private static final int REQ_CODE_GALLERY = 1;
	private static final int REQ_CODE_TAKE_PICTURE = 2;
	private static final int REQ_CODE_CROP_IMAGE = 3;
	private static final int REQ_CODE_ZOOM = 4;

	/**
	 * After getView it is only changed in place (cleared, refilled or prepended), so grid
	 * positions from click and zoom callbacks index into it.
	 */
	private List<String> imageUrls;
	private LinkedList<String> preloadImages = new LinkedList<String>();

	private Bitmap bitmap;
	/**
	 * -1 means unset; startCropImage then sends an aspect of 0, 0.
	 */
	private int cropAspectX = -1;
	private int cropAspectY = -1;
	private int croppedImageWidth;
	private int croppedImageHeight;

	private int imageWidth;
	private int imageHeight;
	private String imgSelectedUrl;
	private String imgPreviewUrl;
	/**
	 * Set when the camera is launched and read when its result arrives, so it has to survive
	 * activity recreation through the saved state.
	 */
	private Uri cameraFileUri;
	private Boolean useSamples;
	private final Boolean allowEmpty;
	private final String scaleType;
	private ImageAdapter adapter;
	private GridViewInScrollView gallery;
	private int columnWidth;
	private int numberOfColumns;
	private int stretchMode;
	private Boolean iconsAbove;

	public ImageSelectComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);

		// A missing attribute gives 100 as is; a given value goes through the DP helper instead.
		Integer iw = getIntComponentAttribute("image_width");
		if (iw == null) {
			imageWidth = 100;
		} else {
			imageWidth = ViewUtils.getImageToDPMultiplier(context, iw);
		}

		Integer ih = getIntComponentAttribute("image_height");
		if (ih == null) {
			imageHeight = 100;
		} else {
			imageHeight = ViewUtils.getImageToDPMultiplier(context, ih);
		}

		imgSelectedUrl = getComponentAttribute("selected_image");
		imgPreviewUrl = getComponentAttribute("preview_image");
		preloadImages.add(imgSelectedUrl);
		preloadImages.add(imgPreviewUrl);
		cropAspectX = getIntComponentAttribute("cropper_aspect_x", -1);
		cropAspectY = getIntComponentAttribute("cropper_aspect_y", -1);
		croppedImageHeight = getIntComponentAttribute("cropped_image_height", -1);
		croppedImageWidth = getIntComponentAttribute("cropped_image_width", -1);
		useSamples = getComponentAttribute("use_samples", true);
		allowEmpty = getComponentAttribute("allow_empty", false);
		this.scaleType = getComponentAttribute("scale_type", "");
		// getView compares this converted value against -1 to decide whether to set a column
		// width.
		columnWidth = getViewUtils().dpToPx((int) getComponentAttribute("column_width", -1));
		numberOfColumns = getIntComponentAttribute("num_columns");
		String stretchType = getComponentAttribute("stretch_mode", "columnWidth");
		if (stretchType == null) {
			this.stretchMode = GridView.NO_STRETCH;
		} else {
			// An unrecognised string matches no case and leaves stretchMode at the field default
			// 0, which equals GridView.NO_STRETCH.
			switch (stretchType) {
			case "none":
				this.stretchMode = GridView.NO_STRETCH;
				break;
			case "spacingWidth":
				this.stretchMode = GridView.STRETCH_SPACING;
				break;
			case "columnWidth":
				this.stretchMode = GridView.STRETCH_COLUMN_WIDTH;
				break;
			case "spacingWidthUniform":
				this.stretchMode = GridView.STRETCH_SPACING_UNIFORM;
				break;
			}
		}

		iconsAbove = getBooleanComponentAttribute("icons_above", false);

	}

	@Override
	public List<String> getPreloadImages() {
		return preloadImages;
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[] { "cropper_aspect_x", "cropper_aspect_y", "num_columns", "selected_image", "preview_image", "camera_image", "gallery_image", "to_select_image", "cropped_image_height",
				"cropped_image_width", "image_height", "image_width", "camera", "choose_own" };
	}

	@Override
	public View getView(ViewGroup viewGroup) {
		View v = inflateDefaultLayout();

		Spinner spinner = ViewUtils.viewById(v, R.id.spinner);
		gallery = ViewUtils.viewById(v, R.id.gallery);
		LinearLayout optionsLayout = ViewUtils.viewById(v, R.id.options);
		ImageButton takePic = ViewUtils.viewById(v, R.id.takePic);
		ImageButton openGallery = ViewUtils.viewById(v, R.id.openGalley);

		// The keys of the "in" object become the spinner entries; the grid starts on the first
		// key's URL array and shows the chosen key's array after that.
		String sIn = component.getBinding().get("in");
		JSONObject imageGroups = pipeline.get(sIn);
		List<String> spinnerValues = JsonUtils.objectKeysToStringList(imageGroups);
		spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, spinnerValues));
		ViewUtils viewUtils = getViewUtils();

		// With a single group there is nothing to choose, so the spinner is hidden.
		if (spinnerValues.size() == 1) {
			spinner.setVisibility(View.GONE);
		}

		if (!getViewElement().isComponentContainerScrollable()) {
			gallery.fixTouch(false);
		}

		if (columnWidth != -1) {
			gallery.setColumnWidth(columnWidth);
		}
		gallery.setNumColumns(numberOfColumns);
		gallery.setStretchMode(stretchMode);

		final JSONObject pipelineIn = pipeline.getIn(sIn);
		// Spacings default to 10 dp and are converted to pixels before being applied.
		int horizontalSpacing = getParsedAttributes().getInt("horizontal_spacing", 10);
		int verticalSpacing = getParsedAttributes().getInt("vertical_spacing", 10);
		gallery.setHorizontalSpacing(viewUtils.dpToPx(horizontalSpacing));
		gallery.setVerticalSpacing(viewUtils.dpToPx(verticalSpacing));

		// With no keys, imageUrls stays unassigned here and the spinner is hidden; the null check
		// below then gives an empty grid.
		if (spinnerValues.size() != 0) {
			JSONArray imageUrlsJson = pipelineIn.optJSONArray(spinnerValues.get(0));
			imageUrls = JsonUtils.arrayToStringList(imageUrlsJson);
		} else {
			spinner.setVisibility(View.GONE);
		}

		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}

		String bindingOut = getBindingOut();

		// A stored selection missing from the first group is prepended so it stays visible, e.g.
		// out "x" with group [a, b] gives [x, a, b].
		if (bindingOut != null) {
			String selected = pipeline.getOut(bindingOut);
			if (selected != null && !imageUrls.contains(selected)) {
				imageUrls.add(0, selected);
			}
		}

		adapter = new ImageAdapter(context, imageUrls, imgSelectedUrl, imgPreviewUrl, scaleType, imageWidth, imageHeight, new ImageAdapter.OnZoomClicked() {
			@Override
			public void onZoomClicked(int position) {
				showZoom(imageUrls.get(position));
			}
		});
		gallery.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Starts at 0 to match the group loaded above, so the spinner's first selection
			// callback for position 0 does not reload the grid.
			private int shown = 0;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != shown) {
					shown = position;
					// Clearing and refilling keeps the same list object; a selection prepended at
					// startup is dropped on the first group switch.
					imageUrls.clear();
					imageUrls.addAll(JsonUtils.arrayToStringList(pipelineIn.optJSONArray(spinnerValues.get(position))));
					// Keeps the selected URL but passes -1 as the position, since positions in the
					// old group no longer apply.
					adapter.setSelected(adapter.getSelected(), -1);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (bindingOut != null) {
			String selected = pipeline.getOut(bindingOut);
			adapter.setSelected(selected, -1);
			// Clicks are wired only when an out binding exists; otherwise the grid only displays
			// images.
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The pipeline is updated before fireComponentChanged so listeners already see
					// the new value.
					pipeline.addOut(bindingOut, imageUrls.get(position));
					adapter.setSelected(imageUrls.get(position), position);
					adapter.notifyDataSetChanged();
					fireComponentChanged();
				}
			});
		}

		// populating elements
		if (!useSamples) {
			if(bindingOut != null){
				String selected = pipeline.getOut(bindingOut);
				if(selected == null){
					gallery.setVisibility(View.GONE);
				}				
			}
			optionsLayout.setGravity(Gravity.LEFT);
			Boolean visible = getBooleanComponentAttribute("visible");
			if (visible == null || visible) {
				StringObjectMap att = getParsedAttributes();
				getViewUtils().setPaddingFromAttributes(att, v);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				gallery.setLayoutParams(lp);
			}
		}

		// Each flag controls one button: visible with its icon and click handler when true, gone
		// when false.
		boolean cameraEnabled = (boolean) getParsedAttributes().get("camera");
		boolean chooseOwnEnabled = (boolean) getParsedAttributes().get("choose_own");

		if (cameraEnabled) {
			takePic.setVisibility(View.VISIBLE);
			ViewUtils.populateImageView(context, getStringComponentAttribute("camera_image"), takePic);
			takePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// create a file to save the image
					cameraFileUri = Utils.getOutputMediaFileUri(1);
					if (cameraFileUri != null) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
						startActivityForResult(intent, REQ_CODE_TAKE_PICTURE);
					}
				}
			});
		} else {
			takePic.setVisibility(View.GONE);
		}
		
		if (chooseOwnEnabled) {
			openGallery.setVisibility(View.VISIBLE);
			ViewUtils.populateImageView(context, getStringComponentAttribute("gallery_image"), openGallery);
			openGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chosen image comes back as the data URI of a REQ_CODE_GALLERY result.
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_CODE_GALLERY);
				}
			});
		} else {
			openGallery.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	protected String getLayoutVariant() {
		// icons_above picks which layout variant inflateDefaultLayout uses.
		return iconsAbove ? "icons_top" : "icons_bottom";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; cancelled results reach neither the switch nor super.
		if (resultCode == Activity.RESULT_OK) {
			// Without network no step runs, not even cropping, and a connection error is shown
			// instead.
			if (Utils.isNetworkAvailable(context)) {

				switch (requestCode) {
				case REQ_CODE_GALLERY:
					// A null data URI is handled inside cropImageUri with a toast.
					cropImageUri(data.getData());
					break;

				case REQ_CODE_TAKE_PICTURE:
					// The camera wrote to the URI passed as EXTRA_OUTPUT, so the stored URI is
					// used rather than the result intent.
					cropImageUri(cameraFileUri);
					break;

				case REQ_CODE_CROP_IMAGE:
					// The crop screen returns the file path under the same "image-path" key that
					// startCropImage sends.
					final String filename = data.getStringExtra("image-path");
					if (filename == null) {
						// Returning here also skips the super call below.
						return;
					}

					final Context applicationContext = context.getApplicationContext();
					AsyncTask<Void, Void, JSONObject> asyncTask = new AsyncTask<Void, Void, JSONObject>() {

						@Override
						protected void onPreExecute() {
							context.setLoadingVisibility(true);
						}

						@Override
						protected JSONObject doInBackground(Void... params) {
							JSONObject object;
							try {
								// Any upload exception becomes null, which onPostExecute reports
								// with a toast.
								object = ServerAPI.uploadImageFile(applicationContext, filename);
							} catch (Exception e) {
								log.d("Failed to post image " + filename + " to server", e);
								object = null;
							}
							return object;
						}

						@Override
						protected void onPostExecute(JSONObject json) {
							context.setLoadingVisibility(false);
							if (json == null) {
								Utils.showToast(context, "Failed to post image to server!");
							} else {
								// optString yields an empty string when the key is absent, and
								// addImageToList ignores empty URLs.
								String url = json.optString("image_url");
								addImageToList(url);
							}
						};
					};
					Utils.execute(asyncTask);
					break;
				}

				// Runs for every successful result while online, including the zoom result.
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				context.showConnectionError(null, false);
			}
		}
	}

	/**
	 * Copies the picked content into a private temp file so the crop screen gets a plain file path
	 * rather than a content URI.
	 */
	private void cropImageUri(Uri uri) {
		// just in case
		if (uri == null) {
			Utils.showToast(context, "Image not found!");
			return;
		}

		File tmpFile = null;
		try {
			// The temp file is created in the app's private files directory.
			tmpFile = File.createTempFile("temp_photo", ".jpg", context.getFilesDir());
		} catch (IOException e) {
			e.printStackTrace();
			log.e("failed creating temp_photo file", e);
		}

		if (tmpFile == null) {
			Utils.showToast(context, "Failed to create temporary image file!");
			return;
		}

		InputStream in = null;
		FileOutputStream tmp = null;

		try {

			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				Utils.showToast(context, "Failed to open source image");
				log.e("Failed to open source image for cropping");
				return;
			}

			tmp = new FileOutputStream(tmpFile);
			Utils.copy(in, tmp);

		} catch (Exception e) {
			Utils.showToast(context, "Failed to open source image");
			log.e("request from gallery failed", e);
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (tmp != null) {
				try {
					tmp.close();
				} catch (IOException e) {
				}
			}
		}

		// Runs only when the copy above completed.
		try {
			startCropImage(tmpFile.getPath());
		} catch (Exception e) {
			log.e("crop image failed", e);
		}

	}

	/**
	 * Prepends the uploaded URL, selects it, writes it to the out binding, reveals the grid and
	 * scrolls to its top, then notifies listeners last.
	 */
	private void addImageToList(String url) {
		if (!TextUtils.isEmpty(url)) {
			imageUrls.add(0, url);
			adapter.setSelected(url, -1);
			adapter.notifyDataSetChanged();
			String bindingOut = getBindingOut();
			pipeline.addOut(bindingOut, url);
			if (gallery != null) {
				gallery.setVisibility(View.VISIBLE);
				// post is to make sure selection is set on latest elements
				gallery.postDelayed(new Runnable() {
					@Override
					public void run() {
						gallery.setSelection(0);
					}
				}, 100);
			}
			fireComponentChanged();
		}
	}

	/**
	 * Builds the crop request from the EXIF orientation, aspect and output size attributes, with
	 * JPEG quality 95.
	 */
	private void startCropImage(String path) {
		Intent intent = new Intent(context, CropImage.class);
		intent.putExtra("image-path", path);

		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as -1; it and any orientation not listed, such as flips, add no
			// rotation extra.
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			switch (rotation) {
			case ExifInterface.ORIENTATION_NORMAL:
				intent.putExtra("rotation_in_degrees", 0f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				intent.putExtra("rotation_in_degrees", 90f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				intent.putExtra("rotation_in_degrees", 180f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// A 270 degree orientation is sent as -90, the same turn in the other direction.
				intent.putExtra("rotation_in_degrees", -90f);
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		intent.putExtra("scale", true);

		// an aspect of 0, 0 means free crop
		if (cropAspectX != -1 && cropAspectY != -1) {
			intent.putExtra("aspectX", cropAspectX);
			intent.putExtra("aspectY", cropAspectY);
		} else {
			intent.putExtra("aspectX", 0);
			intent.putExtra("aspectY", 0);
		}

		// An output size is requested only when both width and height are configured.
		if (this.croppedImageHeight != -1 && this.croppedImageWidth != -1) {
			intent.putExtra("outputX", croppedImageWidth);
			intent.putExtra("outputY", croppedImageHeight);
		}

		intent.putExtra("compress_quality", 95);

		startActivityForResult(intent, REQ_CODE_CROP_IMAGE);
	}

	@Override
	public boolean isValid() {
		// adapter is created in getView, so this check needs the view to have been built first.
		return allowEmpty || adapter.getSelected() != null;
	}

	public void showZoom(String url) {
		Intent i = new Intent(context, ImageZoomActivity.class);
		i.putExtra("extra_url", url);
		// The zoom screen receives the URL and the whole pipeline serialized as JSON.
		i.putExtra("extra_pipeline", pipeline.toJsonString(true));
		startActivityForResult(i, REQ_CODE_ZOOM);
	}

	@Override
	protected boolean overrideDefaults() {
		// Defaults are overridden exactly when use_samples is false.
		return !useSamples;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (cameraFileUri != null) {
			// getStateKey scopes the key so it does not clash with other components in the same
			// bundle.
			savedInstanceState.putString(getStateKey("camera_file_uri"), cameraFileUri.toString());
		}

	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		// A missing key leaves the current cameraFileUri unchanged.
		String uriString = outState.getString(getStateKey("camera_file_uri"));
		if (uriString != null) {
			cameraFileUri = Uri.parse(uriString);
		}
	}

}
