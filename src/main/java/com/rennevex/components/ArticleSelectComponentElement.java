/*
 * Opens a tapped list item's URL in a separate web view screen and passes the pipeline along as
 * JSON. A pending flag makes further taps do nothing until that screen returns a result or fails
 * to start.
 */
package com.rennevex.components;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.popup.WebviewActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;

public class ArticleSelectComponentElement extends ListSelectComponentElement {

	private static final Logger log = Logger.getLogger(ArticleSelectComponentElement.class);

	private static final int REQ_CODE = 1002;
	/**
	 * True from a tap until the result for REQ_CODE arrives or launching the screen throws.
	 */
	private boolean pendingResult = false;

	public ArticleSelectComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getView(ViewGroup root) {
		View v = super.getView(root);

		adapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pendingResult)
					return;
				try {
					pendingResult = true;
					// The clicked row's tag carries the URL to open.
					String url = (String) v.getTag();
					Intent i = new Intent(context, WebviewActivity.class).
							putExtra("extra_pipeline",pipeline.toJsonString(true)).
							putExtra("extra_url", url);
					startActivityForResult(i, REQ_CODE);
				} catch (Exception ex) {
					pendingResult = false;
                    log.w("Failed to start activity for article select", ex);
					
					Utils.showToast(context, "Failed to view article");
				}
			}
		});

		return v;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned data is not read; this result only clears the pending flag, and other
        // request codes go to the parent class.
        if(requestCode == REQ_CODE){
            pendingResult = false;
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
