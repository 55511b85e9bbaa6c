/*
 * Builds a top bar from the component's attributes: a centred title, a logo and a menu button that
 * route clicks through onClick, and optional extra buttons from "image2" and "list_image_text".
 * Each extra button is a TopBarButton that fires its own click_action, or acts as a toggle that
 * shows and hides named components. Pressed toggles are tracked through the shared buttonsList, so
 * pressing one toggle unpresses any other. After layout, a listener keeps the centre group's left
 * and right margins equal to the wider side group, which keeps it centred. The bar's logo, text,
 * colours and back style are then written to the pipeline.
 */
package com.rennevex.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.C;
import com.rennevex.util.DrawablePosition;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.CounterTextEffect;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopBarComponentElement extends ClickableComponentElement {

	/**
	 * Kept as fields because the global layout listener reads them after getView has returned.
	 */
	private LinearLayout leftTopBar;
	private LinearLayout centerTopBar;
	
	private static final Logger log = Logger.getLogger(TopBarComponentElement.class);
	/**
	 * Every extra button created in getView, whether or not it was added to a layout;
	 * setOffOtherToggles scans this list.
	 */
	private ArrayList<TopBarButton> buttonsList = new ArrayList<TopBarComponentElement.TopBarButton>();

	public TopBarComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	/**
	 * Attribute names handed to the base class's translate step, covering the logo, its action,
	 * the ref action, the menu icon and the centre list.
	 */
	@Override
	protected String[] getTranslateAttributes() {
		return new String[] { "image_click_action", "ref_action", "image", "menu_icon", "list_image_text" };
	}

	@Override
	public View getView(ViewGroup root) {

		View v = inflateDefaultLayout();

		String backStyle = getStringComponentAttribute("back_style");

		TextView text = (TextView) ViewUtils.viewById(v, R.id.text);
		String name = getStringComponentAttribute("text");
		text.setText(name);

		String textColorString = (String) getComponentAttribute("text_color");
		text.setTextColor(ViewUtils.parseColor(textColorString));

		String gravityString = getComponentAttribute("text_align", "center");
		text.setGravity(ViewUtils.fromComponentGravityToViewGravity(gravityString));

		// logo image
		ImageView image = (ImageView) ViewUtils.viewById(v, R.id.image);
		String logo = (String) getComponentAttribute("image");
		logo = parseAttributeValue(logo); // may have {{ ... }}
		ImageFetcher.getAsyncImageView(context, logo, image);
		image.setOnClickListener(this);

		// menu button
		ImageButton button = (ImageButton) ViewUtils.viewById(v, R.id.button);
		String menuIcon = (String) getComponentAttribute("menu_icon");
		menuIcon = parseAttributeValue(menuIcon); // may have {{ ... }}
		ImageFetcher.getAsyncImageView(context, menuIcon, button);
		
		button.setOnClickListener(this);
		
		// ref button
		ImageButton refButton = (ImageButton) ViewUtils.viewById(v, R.id.ref_button);
		refButton.setVisibility(View.GONE);
		leftTopBar = (LinearLayout) ViewUtils.viewById(v, R.id.left_top_bar_layout);
		LinearLayout rightTopBar = (LinearLayout) ViewUtils.viewById(v, R.id.right_top_bar_layout);
		// An "image2" whose gravity is neither "left" nor "right" still gets a button in
		// buttonsList, but that button is never added to a layout.
		JSONObject image2Json = (JSONObject) this.getParsedAttributes().get("image2");
		if(image2Json != null){
			final TopBarButton image2Butt = new TopBarButton(context, image2Json);
			buttonsList.add(image2Butt);
			String image2Gravity = this.parseAttributeValue(image2Json.optString("gravity"));
			if(image2Gravity.equals("left")){
				leftTopBar.addView(image2Butt);
			}else if(image2Gravity.equals("right")){
				rightTopBar.addView(image2Butt);
			}
		}
		
		JSONArray containerComponents = (JSONArray) this.getParsedAttributes().get("list_image_text");
		centerTopBar = (LinearLayout) ViewUtils.viewById(v, R.id.center_top_bar_layout);
		if(containerComponents != null){
			String linearLayoutGravityString = getComponentAttribute("list_image_text_gravity", "center");
			centerTopBar.setGravity(ViewUtils.fromComponentGravityToViewGravity(linearLayoutGravityString));
			
			// The spacing is in dp and defaults to 20; only the gaps between buttons get it. With
			// three rows, the first two get a right margin of dpToPx(20) and the last gets none.
			double centerTopBarSpaces = getComponentAttribute("list_image_text_margins", Double.valueOf(20)).doubleValue();
			for (int i=0; i < containerComponents.length(); i++) {
				try {
					JSONObject row = containerComponents.getJSONObject(i);
					final TopBarButton butt = new TopBarButton(context, row);
					buttonsList.add(butt);
					centerTopBar.addView(butt);
					if(i < containerComponents.length() - 1){
						// The row's own other margins, set in setButtonAttribute, are kept.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) butt.getLayoutParams();
						layoutParams.rightMargin = getViewUtils().dpToPx(centerTopBarSpaces);
						butt.setLayoutParams(layoutParams);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The larger of the two side widths becomes both margins of the centre group. For
			// example, left 120 px and right 80 px give margins of 120 on each side, so the centre
			// group stays centred on the bar.
			int leftTopBarWidth = leftTopBar.getWidth();
			int rightTopBarWidth = ViewUtils.viewById(v, R.id.whole_right_topbar).getWidth();
			int balanceWidth;
			if(leftTopBarWidth > rightTopBarWidth)
				balanceWidth = leftTopBarWidth;
			else balanceWidth = rightTopBarWidth;
			RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerTopBar.getLayoutParams();
			centerParams.setMargins(balanceWidth, 0, balanceWidth, 0);
			centerTopBar.setLayoutParams(centerParams);
		}
		
		final LinearLayout right = (LinearLayout) ViewUtils.viewById(v, R.id.whole_right_topbar);
		// Widths are known only after layout, and the groups widen when their images arrive, so
		// this listener stays for every pass that gives the right group a nonzero width.
		right.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		        	int rightTopBarWidth = right.getMeasuredWidth();
		        	if (rightTopBarWidth > 0) {
		            	int leftTopBarWidth = leftTopBar.getWidth();
						int balanceWidth;
						if(leftTopBarWidth > rightTopBarWidth)
							balanceWidth = leftTopBarWidth;
						else balanceWidth = rightTopBarWidth;
						RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerTopBar.getLayoutParams();
						// Only a changed width relayouts the bar, so that relayout ends here.
						if (centerParams.leftMargin != balanceWidth) {
							centerParams.setMargins(balanceWidth, 0, balanceWidth, 0);
							centerTopBar.setLayoutParams(centerParams);
						}
		        	}
		     }
		});
		
		// expose the top bar values to the pipeline
		this.pipeline.putInternal("topbar_logo", logo);
		this.pipeline.putInternal("topbar_text", name);
		this.pipeline.putInternal("topbar_text_color", textColorString);
		this.pipeline.putInternal("topbar_background", this.getStringComponentAttribute("background"));
		this.pipeline.putInternal("topbar_back_style", backStyle);

		return v;
	}
	
	/**
	 * Animates a numeric text from the parsed "socios_start" and "socios_end" values. Each value,
	 * and "counter_interval" (default 100), must parse as an int, or Integer.parseInt throws
	 * NumberFormatException, which is not caught here.
	 */
	private void counterEffect(JSONObject effectJSON, TextView textView) {
		
		String startString = effectJSON.optString("socios_start");
		String endString = effectJSON.optString("socios_end");
		
		if (TextUtils.isEmpty(startString) || TextUtils.isEmpty(endString)) {
			log.d("no socios_start or socios_end attributes");
			return;
		}
			
		String startValue = parseAttributeValue(startString);
		String endValue = parseAttributeValue(endString);
		String intervalValue = effectJSON.optString("counter_interval", "100");

		if (startValue != null) {
			int interval = Integer.parseInt(intervalValue);
			int start = Integer.parseInt(startValue);
			int end = Integer.parseInt(endValue);
			// Start 90 and end 100 give a difference of 10. Start 120 and end 100 would give -10,
			// which is clamped to 0.
			int diff = end - start;
			if (diff < 0)
				diff = 0;
			CounterTextEffect effect = new CounterTextEffect(textView, diff, end, interval);
			effect.activate();
			
		}
	}
	
	/**
	 * Picks the action and attribute prefix from the view that was clicked, then lets the base
	 * class run clickActionAttr with actionData.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == null)
			return;
		int viewId = v.getId();
		if (viewId == R.id.button) {
			// The menu button reads unprefixed attributes, so any prefix left by an earlier logo
			// or ref click is cleared first.
			this.setSpecificAttrPrefix(null);
			String clickAction = this.getComponentAttribute("click_action", "");
			Boolean leftMenu = getBooleanComponentAttribute("left_menu");
			if (leftMenu != null && leftMenu) 
				// replace "flow:myflow" with "do:createDrawer:myflow"
				clickAction = clickAction.replaceFirst("^flow:", "do:createDrawer:");
			clickActionAttr = clickAction;

		} else if (viewId == R.id.image) {
			this.setSpecificAttrPrefix("image");
			clickActionAttr =  (String) this.getComponentAttribute("image_click_action");
		} else if (viewId == R.id.ref_button) {
			this.setSpecificAttrPrefix("ref");
			clickActionAttr =  (String) this.getComponentAttribute("ref_action");
		}
		
		actionData = (JSONObject)this.getComponentAttribute("action_data");
		
		super.onClick(v);
	}
	
	/**
	 * A transparent, single-line button for one row of the centre list or for "image2". It holds
	 * its own pressed state and the two sets of component names that a toggle shows or hides.
	 */
	private class TopBarButton extends Button{
		
		private Set<String> componentsTrue;
		private Set<String> componentsFalse;
		private boolean isButtonPressed = false;
		private String clickType = "";
		
		public TopBarButton(Context context, JSONObject row) {
			super(context);
			JSONArray toggleComponentTrue = row.optJSONArray("toggle_components_true");
			JSONArray toggleComponentFalse = row.optJSONArray("toggle_components_false");
			componentsTrue = JsonUtils.arrayToStringSet(toggleComponentTrue);
			componentsFalse = JsonUtils.arrayToStringSet(toggleComponentFalse);
			// The toggle sets must be filled before this call, because it uses them for the
			// initial visibility.
			setButtonAttribute(this, row);
		}
		
		/**
		 * Styles butt from row and, for "toggle" and "button" types, wires its click handling; any
		 * other type gets no listener.
		 */
		private void setButtonAttribute(Button butt, JSONObject row){
			String img = parseAttributeValue(row.optString("image"));
			String imgNote = parseAttributeValue(row.optString("image_note"));
			String imgOn = parseAttributeValue(row.optString("image_on"));
			String imgNoteOn = parseAttributeValue(row.optString("image_note_on"));
			String imgNoteOff = parseAttributeValue(row.optString("image_note_off"));
			String imgOff = parseAttributeValue(row.optString("image_off"));
			String txt = parseAttributeValue(row.optString("text"));
			String txtColor = parseAttributeValue(row.optString("text_color"));
			final String act = parseAttributeValue(row.optString("click_action"));
			
			Integer imageTextPadding = row.optInt("side_text_padding_left");
			Integer paddingLeft = row.optInt("padding_left");
			Integer paddingRight = row.optInt("padding_right");
			Integer paddingTop = row.optInt("padding_top");
			Integer paddingBottom = row.optInt("padding_bottom");
			
			paddingLeft = paddingLeft != null ? paddingLeft : 0;
			paddingRight = paddingRight != null ? paddingRight : 0;
			paddingTop = paddingTop != null ? paddingTop : 0;
			paddingBottom = paddingBottom != null ? paddingBottom : 0;
			
			clickType = parseAttributeValue(row.optString("type"));
			// The image shown at start depends on show_new and type. If show_new is "true", a
			// toggle uses image_note_off and any other type uses image_note. Otherwise a toggle
			// uses image_off and any other type keeps image.
			String showNoteImg = Utils.parseAttributeValue(getContext().getApplicationContext(), row.optString("show_new"), pipeline);
			if (showNoteImg != null && showNoteImg.equals("true")) {
				if(clickType.equals("toggle"))
					img = imgNoteOff;
				else img = imgNote;
			}else if (clickType.equals("toggle")) 
				img = imgOff;
			
			Double txtSize = row.optDouble("text_size");
			// optDouble yields NaN when the attribute is missing
			if (txtSize == null || txtSize.isNaN()) 
				txtSize = C.VALUES.DEFAULT_TEXT_SIZE;
			float txtSizeSP = ViewUtils.fromComponentTextSizeToSP(context, txtSize);
			
			ViewUtils viewUtils = getViewUtils();
			Integer marginLeft = row.optInt("margin_left");
			Integer marginRight = row.optInt("margin_right");
			Integer marginTop = row.optInt("margin_top");
			Integer marginBottom = row.optInt("margin_bottom");
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Margins are given in dp and converted here, while the padding above and the drawable
			// padding below are passed to the view as raw pixels.
			lp.setMargins(viewUtils.dpToPx(marginLeft), viewUtils.dpToPx(marginTop), viewUtils.dpToPx(marginRight), viewUtils.dpToPx(marginBottom));
			butt.setLayoutParams(lp);
			
			// A minimum width of 1 lets a button with little text or image shrink to its content.
			butt.setMinimumWidth(1);
			butt.setMinWidth(1);
			butt.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			butt.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			
			butt.setText(txt);
			butt.setTextSize(txtSizeSP);
			butt.setSingleLine(true);
			butt.setTextColor(ViewUtils.parseColor(txtColor));
			ImageFetcher.getAsyncTextViewDrawable(context, img, butt, DrawablePosition.LEFT);
			
			// A toggle starts unpressed, so componentsTrue start hidden and componentsFalse start
			// shown. The change is deferred because the view is still being built.
			if (clickType.equals("toggle")) {
				
				getViewElement().changeVisibilityDeferred(false, componentsTrue);
				getViewElement().changeVisibilityDeferred(true, componentsFalse);
				
				final String pressedImageName;
				if(showNoteImg != null && showNoteImg.equals("true"))
					pressedImageName = imgNoteOn;
				else pressedImageName = imgOn;
				final String unPressedImageName;
				if(showNoteImg != null && showNoteImg.equals("true"))
					unPressedImageName = imgNoteOff;
				else unPressedImageName = imgOff;
			
				butt.setOnClickListener(new TopBarComponentElement.OnClickListener(context, component, pipeline, act) {
					
					@Override
					public void onClick(View v) {
						if(v==butt){
							
							// Unpressing only swaps visibility and the image back; the
							// click_action fires only when the toggle goes from unpressed to
							// pressed.
							if(isButtonPressed){
								getViewElement().changeVisibility(false, componentsTrue);
								getViewElement().changeVisibility(true, componentsFalse);
								
								ImageFetcher.getAsyncTextViewDrawable(context, unPressedImageName, butt, DrawablePosition.LEFT);
								isButtonPressed = false ;
							}else{
								// Runs before this toggle's own change, so the components of any
								// other pressed toggle are hidden or restored before this toggle
								// shows its own.
								setOffOtherToggles(TopBarButton.this);
								getViewElement().changeVisibility(true, componentsTrue);
								getViewElement().changeVisibility(false, componentsFalse);
								
								ImageFetcher.getAsyncTextViewDrawable(context, pressedImageName, butt, DrawablePosition.LEFT);
								isButtonPressed = true;
								clickActionAttr = getAction();
								actionData = (JSONObject)getComponentAttribute("action_data");
								// This goes to OnClickListener.onClick, which sets the action and
								// action_data again and then runs the base click handling.
								super.onClick(v);
							}
							
						}
					}
				});	
			}else if(clickType.equals("button")){
				
				// A plain button fires its click_action on every click and keeps no pressed state.
				butt.setOnClickListener(new TopBarComponentElement.OnClickListener(context, component, pipeline, act));
				
			}
			
			if (imageTextPadding != null)
				butt.setCompoundDrawablePadding(imageTextPadding);
			
			String effectName = parseAttributeValue(row.optString("effect"));
			// Any non-empty effect name starts the counter effect on this button's text.
			if (!TextUtils.isEmpty(effectName)) {
				counterEffect(row, butt);
			}
			
		}
		
		
	}
	
	/**
	 * A ClickableComponentElement used only as a click handler that carries its own action string;
	 * it builds no view, so getView returns null.
	 */
	private class OnClickListener extends ClickableComponentElement{
		
		//here we hold the action to be called
        private String action;
        
        public OnClickListener(BaseActivity context, ComponentModel component, Pipeline pipeline, String act) {
                super(context, component, pipeline);
                action = act;
                
        }
        
        public String getAction(){
                return action;
        }

        @Override
        protected View getView(ViewGroup viewGroup) {
                return null;
        }
        
        @Override
        public void onClick(View v) {
                clickActionAttr = action;
                actionData = (JSONObject) getComponentAttribute("action_data");
                super.onClick(v);
        }
        
	}

	/**
	 * performClick on a pressed toggle runs that toggle's unpress branch, which restores its
	 * components and image without firing its action. Buttons that are not toggles never set
	 * isButtonPressed, so they are skipped.
	 */
	private void setOffOtherToggles(TopBarButton currentButt) {
		for (TopBarButton butt : this.buttonsList) {
			if(!butt.equals(currentButt) && butt.isButtonPressed)
				butt.performClick();
		}
	}

}
