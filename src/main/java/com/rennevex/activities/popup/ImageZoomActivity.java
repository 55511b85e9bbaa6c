/*
 * Popup that loads the image from the extra_url string into a zoom view and shows a progress bar
 * until loading ends.
 */
package com.rennevex.activities.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;

public class ImageZoomActivity extends PopupActivity {
	private View progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainContent(R.layout.layout_popup_imagezoom);
		progressBar = viewById(R.id.progressbar);

		String imageUrl = getIntent().getStringExtra("extra_url");
		ImageView image = viewById(R.id.imagezoom);
		
		ImageFetcher.getAsyncImageView(this, imageUrl,image, 
				new  ImageFetcher.FutureImage() {
				
					// Called on success and failure alike, so the progress bar is hidden either
					// way.
					@Override
					public void onImageLoaded(String url, boolean success) {
						progressBar.setVisibility(View.GONE);
					}
				});
	}

}
