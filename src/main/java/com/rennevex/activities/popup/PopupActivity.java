/*
 * Shared frame for popup screens. onCreate installs the activity_popup layout, requires an
 * extra_pipeline string and parses it into a Pipeline. It then styles the title bar and the
 * bordered main view from that pipeline's internal values. Subclasses call super.onCreate first,
 * then setMainContent to inflate their own layout into the content_popup container.
 * getMainViewForBorder chooses the view that gets the background and border, and
 * getDelayBeforeCloseInMillis sets how long a subclass waits before closing with a result.
 */
package com.rennevex.activities.popup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennevex.activities.BaseActivity;
import com.rennevex.sdk.R;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.BackgroundDrawable;

/**
 * Base PopupActivity to be later extended by all popup activities in the services
 *
 */
public abstract class PopupActivity extends BaseActivity {
	
	private static final Logger log = Logger.getLogger(PopupActivity.class);
	
	/**
	 * Parsed from extra_pipeline in onCreate and exposed to subclasses through getPipeline; null
	 * until then.
	 */
	private Pipeline pipeline;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);
		
		Intent i = getIntent();
		// A null intent only finishes; no title bar or border styling happens in that case.
		if (i == null) {
			// finish the activity immediately
			log.e("intent is null - closing!");
			finish();
		} else {
			String strPipeline = i.getStringExtra("extra_pipeline");
			
			// A missing pipeline extra throws from onCreate. A pipeline that fails to parse is
			// reported to Crashlytics and replaced with one built from an empty string.
			if(strPipeline==null) {
				log.e("pipe line is missing");
				throw new RuntimeException("popup activity missing extra pipeline 'C.EXTRA_PIPELINE'");
			}
			
			try{
				pipeline= new Pipeline(strPipeline);
			}
			catch(Exception e){
				Crashlytics.logException(e);
				pipeline = new Pipeline("");
			}
			
			ViewGroup titlebarlayout = viewById(R.id.titlebarlayout);
			ImageView topbarimage = ViewUtils.viewById(titlebarlayout, R.id.image);
			TextView topBarName = ViewUtils.viewById(titlebarlayout, R.id.text);
			ImageButton button = ViewUtils.viewById(titlebarlayout, R.id.button);
			
			button.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					PopupActivity.this.setResult(RESULT_CANCELED);
					PopupActivity.this.finish();
				}
			});
			
			// Title bar values come from the pipeline's internal entries; Color.parseColor throws
			// IllegalArgumentException on a string it can't parse.
			String topBarBgColor =  (String) pipeline.getInternal("topbar_background");
			if(topBarBgColor!=null) {
				titlebarlayout.setBackgroundColor(Color.parseColor(topBarBgColor));
			}
			
			String topBarImageUrl =(String) pipeline.getInternal("topbar_logo");
			ImageFetcher.getAsyncImageView(this, topBarImageUrl,topbarimage);
			
			String topBarNameText = (String) pipeline.getInternal("topbar_text");
			topBarName.setText(topBarNameText);
			
			String topBarTextColorString = (String) pipeline.getInternal("topbar_text_color");
			if(topBarTextColorString != null) {
				topBarName.setTextColor(ViewUtils.parseColor(topBarTextColorString));
			}
			
			String topBarBackStyle = (String) pipeline.getInternal("topbar_back_style");
			// Only light selects the light back arrow; an absent or other value uses the dark one.
			if("light".equals(topBarBackStyle)) {
				button.setImageResource(R.drawable.ic_ab_back_holo_light);
			} else {
				button.setImageResource(R.drawable.ic_ab_back_holo_dark);
			}

			View mainViewForBorder = getMainViewForBorder();
			if (mainViewForBorder != null) {
				String bgcolor = (String) pipeline.getInternal("view_background");
				String bordercolor = (String) pipeline.getInternal("view_border");
				
				// A missing border width counts as 0; a Double width is truncated by intValue, so
				// 2.7 becomes 2.
				Number width =(Number) pipeline.getInternal("view_border_width");
				if(width==null){
					width=0;
				}
				
				Drawable background = BackgroundDrawable.create(bgcolor, bordercolor, width.intValue());
				DeprecateUtils.setBackground(mainViewForBorder, background);
			}
		}
	}
	
	protected Pipeline getPipeline(){
		return pipeline;
	}
	
	/**
	 * Inflates the subclass layout into the content_popup container; call it after super.onCreate,
	 * which sets the frame holding that container.
	 */
	protected void setMainContent (int resLayout){
		ViewGroup vg = viewById(R.id.content_popup);
		vg.addView(getLayoutInflater().inflate(resLayout, null));
	}
	
	/**
	 * Override this method to set main view in which the background will be set, including border
	 */
	protected View getMainViewForBorder() {
		return viewById(R.id.content_popup);
	}
	
	/**
	 * The delay time to wait before closing the activity with result.
	 * This is needed so that after selection done the user, will have delay of this part of second to see the selection has been applied.
	 */
	protected long getDelayBeforeCloseInMillis() {
		return 200L;
	}
}
