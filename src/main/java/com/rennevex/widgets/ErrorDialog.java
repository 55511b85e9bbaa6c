/*
 * Shows a styled error dialog in one of two modes: static, from a plain message and an optional
 * event intent, or JSON-driven, where a JSON object sets texts, colors, sizes, images and up to
 * two directive buttons. Both constructors end in initializeMessage, which inflates the layout,
 * runs defineDynamicMessage when errorJSON is set and defineStaticMessage otherwise, then applies
 * the resulting fields and builds the buttons. The mode branches set isStatic and the directive
 * fields, and the button builders read them, so the builders must run after the branch. A button
 * click either sends a local "component_event" broadcast, retries the stored intent, or closes the
 * dialog and can also finish the current activity.
 */
package com.rennevex.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.sdk.R;
import com.rennevex.sdk.RennevexBaseApplication;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorDialog extends Dialog {

	private String text;
	private String titleText;
	private int textColor;
	private int titleTextColor;
	private int bgColor;
	private int borderColor;
	private int borderPadding;
	private float textSize;
	private float titleTextSize;
	private LinearLayout layout;
	private LinearLayout buttonsLayout;
	/**
	 * Event intent used by the static Retry button. It is null in JSON mode, and a static dialog
	 * built without one gets no Retry button.
	 */
	private Intent intent;
	private ViewUtils viewUtils;
	/**
	 * Set to true only by defineStaticMessage. It decides which branch each button builder takes
	 * and whether the title gets end padding.
	 */
	private boolean isStatic;
	private boolean textFromHtml;
	private boolean titleFromHtml;
	/**
	 * Filled from the JSON "directives" array. Both stay null in static mode, so the directive
	 * branches of the button builders run only for JSON dialogs.
	 */
	private JSONObject firstDirective;
	private JSONObject secondDirective;
	private ImageButton closeButton;
	/**
	 * Read when Close is clicked, not when the button is built, so setCloseActivity still takes
	 * effect after construction.
	 */
	private boolean closeActivity;
	private JSONObject errorJSON;
	private Pipeline pipeline;

	/**
	 * Static mode: errorJSON stays null. The intent feeds the Retry button and closeActivity feeds
	 * the Close button.
	 */
	public ErrorDialog(Context context, Intent intent, String message, boolean closeActivity) {
		super(context);
		this.intent = intent;
		this.closeActivity = closeActivity;
		initializeMessage(message);
	}

	/**
	 * errorJSON is assigned before initializeMessage because that method picks JSON mode by
	 * errorJSON being non-null.
	 */
	public ErrorDialog(Context context, JSONObject errorJSON, Pipeline pipeline) {
		super(context);
		this.intent = null;

		this.errorJSON = errorJSON;
		this.pipeline = pipeline;
		initializeMessage(null);
	}

	private void initializeMessage(String message) {
		// Defaults are set before the mode branch. The static branch replaces text only with a
		// non-empty message.
		text = "Something went wrong...";
		titleText = "Oops!";
		Context context = getContext();
		textSize = ViewUtils.fromComponentTextSizeToSP(context, 1);
		titleTextSize = ViewUtils.fromComponentTextSizeToSP(context, 1.2);
		firstDirective = null;
		secondDirective = null;


		layout = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_helper_dialog);

		LinearLayout titleView = ViewUtils.viewById(layout, R.id.title_view);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
		// direction 1 is right-to-left
		if(ViewUtils.getDirection()==View.LAYOUT_DIRECTION_RTL){
			layoutParams.gravity=Gravity.RIGHT;
		}else{
			layoutParams.gravity=Gravity.LEFT;
		}

		titleView.setLayoutParams(layoutParams);

		TextView textMsg = ViewUtils.viewById(layout, R.id.message);
		TextView titleTextView = ViewUtils.viewById(layout, R.id.title);
		closeButton = ViewUtils.viewById(layout, R.id.close_button);
		DeprecateUtils.setBackground(closeButton, null);

		viewUtils = new ViewUtils(context);

		// layout, closeButton and viewUtils are set up before this branch because
		// defineDynamicMessage looks up the icon in layout, converts dp with viewUtils and loads
		// an image into closeButton.
		if (errorJSON != null)
			defineDynamicMessage();
		else
			defineStaticMessage(message);

		// borderPadding comes from the mode branch: 2dp in static mode, or the JSON border_width
		// (default 6) used unconverted in JSON mode. The same value is the border width of the
		// background drawable below.
		layout.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);

		if(text == null){
			text = "Failed...";
		}
		if(titleText == null){
			titleText = "Error";
		}

		if (textFromHtml)
			textMsg.setText(Html.fromHtml(text));
		else
			textMsg.setText(text);

		if (titleFromHtml)
			titleTextView.setText(Html.fromHtml(titleText));
		else
			titleTextView.setText(titleText);

		textMsg.setTextColor(textColor);
		titleTextView.setTextColor(titleTextColor);
		textMsg.setTextSize(textSize);
		titleTextView.setTextSize(titleTextSize);

		int padding = viewUtils.dpToPx(15);
		int internalPadding = viewUtils.dpToPx(5);

		textMsg.setPadding(padding, 0, padding, internalPadding);
		// Static dialogs get no end padding on the title. JSON dialogs get 15dp there.
		if (isStatic)
			titleTextView.setPaddingRelative(internalPadding, internalPadding, 0, 0);
		else
			titleTextView.setPaddingRelative(internalPadding, internalPadding, padding, 0);

		Drawable background = BackgroundDrawable.create(bgColor, borderColor, borderPadding);
		DeprecateUtils.setBackground(layout, background);

		buttonsLayout = ViewUtils.viewById(layout, R.id.buttons_layout);
		buttonsLayout.setPadding(0, 0, 0, padding);
		buttonsLayout.setVisibility(View.VISIBLE);

		// JSON dialogs always run the left builder, which shows a button only when there is a
		// first directive. Static dialogs get Retry only when an intent was given. The right
		// builder always runs and chooses its own branch.
		if (!isStatic || intent != null)
			defineLeftButton();

		defineRightButton();

		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(layout);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ErrorDialog.this.dismiss();
			}

		});
	}

	/**
	 * Starts from resource colors. For a JSON dialog with a second directive it overrides them key
	 * by key and binds the click to the directive. A static dialog gets a fixed Close button. A
	 * JSON dialog with fewer than two directives leaves the right button as the layout defines it.
	 */
	private void defineRightButton() {
		final Context context = getContext();
		Resources res = context.getResources();
		int buttonBackgroundColor = res.getColor(R.color.error_dialog_right_button_background);
		int buttonBorderColor = res.getColor(R.color.error_dialog_button_border);
		int buttonTextColor = res.getColor(R.color.error_dialog_right_button_text);

		final Button button = ViewUtils.viewById(buttonsLayout, R.id.right_button);
		Drawable buttonBackground;
		int buttonBorderWidth;

		if (secondDirective != null	&& !isStatic) {
			button.setVisibility(View.VISIBLE);
			// A missing "directive" key yields an empty string, which is not "close", so a click
			// broadcasts an empty event name.
			final String directive = secondDirective.optString("directive");

			buttonBackgroundColor = parseColorFromJson(secondDirective, "background", buttonBackgroundColor);
			buttonBorderColor = parseColorFromJson(secondDirective, "border", buttonBorderColor);
			buttonTextColor = parseColorFromJson(secondDirective, "text_color", buttonTextColor);

			// This border_width is converted from dp with a default of 4, unlike the dialog's own
			// border_width, which is used as given.
			buttonBorderWidth = viewUtils.dpToPx(secondDirective.optInt("border_width", 4));

			String buttonText = secondDirective.optString("text", "button");
			boolean fromHtml = secondDirective.optBoolean("from_html", false);

			buttonBackground = BackgroundDrawable.create(buttonBackgroundColor, buttonBorderColor, buttonBorderWidth);
			DeprecateUtils.setBackground(button, buttonBackground);
			ViewUtils.setTextViewText(button, fromHtml, buttonText);
			button.setTextColor(buttonTextColor);

			button.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					// Any directive other than "close" is sent as a local "component_event"
					// broadcast, with the directive as event_name, before the dialog is dismissed.
					// "close" only dismisses.
					if (!directive.equals("close")) {
						//Local broadcast
						Intent intent = new Intent("component_event");
						intent.putExtra("event_name", directive);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						ErrorDialog.this.dismiss();
					} else {
						ErrorDialog.this.dismiss();
					}
				}

			});
		} else if (secondDirective == null && isStatic) {
			button.setVisibility(View.VISIBLE);
			buttonBorderWidth = viewUtils.dpToPx(4);
			buttonBackground = BackgroundDrawable.create(buttonBackgroundColor, buttonBorderColor, buttonBorderWidth);
			DeprecateUtils.setBackground(button, buttonBackground);

			button.setText("Close");
			button.setTextColor(buttonTextColor);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ErrorDialog.this.dismiss();

					// The activity finished is whichever one the application reports as current at
					// click time, and nothing is finished if there is none.
					if(closeActivity) {
						RennevexBaseApplication myApp = (RennevexBaseApplication)context.getApplicationContext();
						Activity currentActivity = myApp.getCurrentActivity();
						if (currentActivity!=null) {
							currentActivity.finish();
						}

					}
				}

			});
		}
	}

	/**
	 * Mirrors defineRightButton but uses the left colors. A first directive in a JSON dialog makes
	 * a configurable button, and a static dialog gets Retry, which calls retry() and then
	 * dismisses.
	 */
	private void defineLeftButton() {
		final Button button = ViewUtils.viewById(buttonsLayout, R.id.left_button);
		final Context context = getContext();
		Resources res = context.getResources();
		int buttonBackgroundColor = res.getColor(R.color.error_dialog_left_button_background);
		int buttonBorderColor = res.getColor(R.color.error_dialog_button_border);
		int buttonTextColor = res.getColor(R.color.error_dialog_left_button_text);
		Drawable buttonBackground;

		if (firstDirective	 != null	&& !isStatic) {
			button.setVisibility(View.VISIBLE);
			final String directive = firstDirective.optString("directive");

			buttonBackgroundColor = parseColorFromJson(firstDirective, "background", buttonBackgroundColor);
			buttonBorderColor = parseColorFromJson(firstDirective, "border", buttonBorderColor);
			buttonTextColor = parseColorFromJson(firstDirective, "text_color", buttonTextColor);

			int buttonBorderWidth = viewUtils.dpToPx(
					firstDirective.optInt("border_width", 4));

			String buttonText = firstDirective.optString("text", "button");
			boolean fromHtml = firstDirective.optBoolean("from_html", false);

			buttonBackground = BackgroundDrawable.create(buttonBackgroundColor, buttonBorderColor, buttonBorderWidth);
			DeprecateUtils.setBackground(button, buttonBackground);
			ViewUtils.setTextViewText(button, fromHtml, buttonText);
			button.setTextColor(buttonTextColor);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!directive.equals("close")) {

						//Local broadcast
						Intent intent = new Intent("component_event");
						intent.putExtra("event_name", directive);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
					ErrorDialog.this.dismiss();
				}

			});
		} else if (firstDirective == null && isStatic) {
			button.setVisibility(View.VISIBLE);
			int	buttonBorderWidth = viewUtils.dpToPx(4);
			buttonBackground = BackgroundDrawable.create(buttonBackgroundColor, buttonBorderColor, buttonBorderWidth);
			DeprecateUtils.setBackground(button, buttonBackground);

			button.setText("Retry");
			button.setTextColor(buttonTextColor);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retry();
					ErrorDialog.this.dismiss();
				}

			});
		}
	}

	/**
	 * With no intent nothing happens. With network available and the intent's event_name equal to
	 * "restart", the current activity, cast to BaseActivity, is restarted. In every other case,
	 * including no network, the stored intent itself is sent as a local broadcast.
	 */
	protected void retry() {
		if (intent != null) {
			Context context = getContext();
			if (Utils.isNetworkAvailable(context)) {
				if (intent.getStringExtra("event_name").equals("restart")) {
					RennevexBaseApplication myApp = (RennevexBaseApplication) context.getApplicationContext();
					BaseActivity baseActivity = (BaseActivity) myApp.getCurrentActivity();
					if (baseActivity != null) {
						baseActivity.restart();
					}										
				} else {
					//Local broadcast
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}else
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * A null or empty message keeps the default text, so new ErrorDialog(ctx, intent, null, false)
	 * shows the default message under the "Oops!" title.
	 */
	private void defineStaticMessage(String message) {
		if(!TextUtils.isEmpty(message))
			text = message;

		Context context = getContext();
		titleText = "Oops!";
		initializeDefaultDialogColors();

		textSize = ViewUtils.fromComponentTextSizeToSP(context, 1);
		titleTextSize = ViewUtils.fromComponentTextSizeToSP(context, 1.2);

		borderPadding = viewUtils.dpToPx(2);

		isStatic = true;

		textFromHtml = titleFromHtml = false;
	}

	/**
	 * Every key is optional: texts fall back to the defaults and colors to the resource values.
	 * Directives, the close image and the error icon are read here too.
	 */
	private void defineDynamicMessage() {

		text = errorJSON.optString("text", "Something went wrong...");
		titleText = errorJSON.optString("title_text", "Oops!");

		initializeDefaultDialogColors();
		bgColor = parseColorFromJson(errorJSON,"background", bgColor);
		textColor = parseColorFromJson(errorJSON, "text_color", textColor);
		titleTextColor = parseColorFromJson(errorJSON,"title_text_color", titleTextColor);
		borderColor = parseColorFromJson(errorJSON,"border", borderColor);

		textFromHtml = errorJSON.optBoolean("text_from_html", false);
		titleFromHtml = errorJSON.optBoolean("title_from_html", false);
		Context context = getContext();
		textSize = ViewUtils.fromComponentTextSizeToSP(context, errorJSON.optDouble("text_size"));
		titleTextSize = ViewUtils.fromComponentTextSizeToSP(context, errorJSON.optDouble("title_text_size"));

		borderPadding = errorJSON.optInt("border_width", 6);

		String closeImageUrl = Utils.parseAttributeValue(context.getApplicationContext(),errorJSON.optString("close_image"), pipeline);
		String iconUrl = Utils.parseAttributeValue(context.getApplicationContext(),errorJSON.optString("error_image"), pipeline);
		ImageView icon = ViewUtils.viewById(layout, R.id.bulb);
		int leftPadding = viewUtils.dpToPx(5);
		int padding = viewUtils.dpToPx(5);
		icon.setPadding(leftPadding, padding, 0, padding);

		// Entry 0 becomes firstDirective and each later entry overwrites secondDirective, so the
		// last one wins: with three entries, left uses [0] and right uses [2]. An entry that is
		// not an object becomes null, and a missing array leaves both null.
		JSONArray directivesJSON = errorJSON.optJSONArray("directives");

		if (directivesJSON != null) {
			int amount = directivesJSON.length();
			for (int j = 0; j < amount; j++) {
				JSONObject currentObject = directivesJSON.optJSONObject(j);

				if (j == 0) {
					firstDirective = currentObject;
				} else {
					secondDirective = currentObject;
				}
			}
		}

		// Both images load asynchronously, after the rest of the dialog has been configured.
		ImageFetcher.getAsyncImageView(context, closeImageUrl, closeButton);
		ImageFetcher.getAsyncImageView(context, iconUrl,icon);
	}

	private void initializeDefaultDialogColors() {
		Context context = getContext();
		Resources res = context.getResources();
		bgColor = res.getColor(R.color.error_dialog_background);
		textColor = res.getColor(R.color.error_dialog_text);
		titleTextColor = res.getColor(R.color.error_dialog_title_text);
		borderColor = res.getColor(R.color.error_dialog_border);
	}

	public void setCloseActivity(boolean closeActivity) {
		this.closeActivity = closeActivity;
	}

	/**
	 * Returns defColor when the key is missing or its value is empty, and otherwise lets
	 * ViewUtils.parseColor decide. For example, "background": "" keeps the resource color.
	 */
	private int parseColorFromJson(JSONObject json, String attr, int defColor) {
		int color = defColor;

		String stringValue = json.optString(attr, null);

		if (!TextUtils.isEmpty(stringValue)) {
			color = ViewUtils.parseColor(stringValue);
		}

		return color;
	}
}
