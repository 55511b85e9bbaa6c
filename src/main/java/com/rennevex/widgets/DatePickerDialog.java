/*
 * Shows a date and hour picker in a dialog fragment, styled from JSON strings in the arguments
 * bundle, and reports the chosen moment to a callback. newInstance stores the bundle and callback,
 * then onCreateView parses the initial date, inflates the layout and runs the create steps before
 * setValues, which needs the picker and spinners those steps look up. Border color and width are
 * kept in fields so createBorder can style both the layout and the picker. The confirm button
 * builds a date from the picker and the 12-hour spinners, while the now link reports the current
 * time; both notify the callback and dismiss.
 */
package com.rennevex.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennevex.sdk.R;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DatePickerDialog extends DialogFragment {

	private View dialogLayout;
	private DatePicker picker;
	private Bundle bundle;
	
	/**
	 * Held in a field rather than in the arguments bundle and may be null, which both dismiss
	 * paths check before calling it.
	 */
	private DateTimeChooserCallback dateTimeChooserCallback;
	
	/**
	 * Set in createMainComponents before either createBorder call reads them; both stay 0 until
	 * then.
	 */
	private int dateBorderColor;
	private int dateBorderWidth;
	private Pipeline pipeline;
	private Spinner hourSpinner;
	private Spinner amPmSpinner;
	/**
	 * Starts as the parsed extra_date argument and is replaced by the chosen date before the
	 * callback runs.
	 */
	private Date selectedDateValue;
	
	// Create an instance of the dialog fragment with the given arguments and callback
    public static DatePickerDialog newInstance(Bundle bundle,
			DateTimeChooserCallback callback) {
    	DatePickerDialog frag = new DatePickerDialog();
    	frag.setArguments(bundle);
    	frag.setDateTimeChooserCallback(callback);
		return frag;
	}

    private void setDateTimeChooserCallback(DateTimeChooserCallback callback) {
		this.dateTimeChooserCallback = callback;
	}

	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The arguments must be present, since the bundle is dereferenced here and by every create
    	// step.
    	this.bundle = getArguments();
    	
    	pipeline = new Pipeline(bundle.getString("extra_pipeline"));
    	
    	// Locale.US keeps parsing independent of the device locale, and HH reads the hour in
    	// 24-hour form.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
    	String date = bundle.getString("extra_date", "");
		
    	try {
			selectedDateValue = dateFormat.parse(date);
		} catch (ParseException e) {
			// A missing extra_date yields the empty default, which fails to parse, so the dialog
			// opens at the current time.
			selectedDateValue = Calendar.getInstance().getTime();
			e.printStackTrace();
		}
    	
        this.dialogLayout = inflater.inflate(R.layout.layout_popup_datetime, container, false);
        
        // Order matters: createMainComponents finds the picker and createTimeAmPm finds the
        // spinners, and setValues writes into both only after they are set.
        createMainComponents();
        createPostNowLink();
        createTimeAmPm();
        createButton();
        setValues();
        
        return this.dialogLayout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
    	dialog.requestWindowFeature(STYLE_NO_TITLE);
    	return dialog;
    }
    
    private void createMainComponents() {
    	JSONObject dateSelectJson = JsonUtils.asJSONObject(bundle.getString("extra_date_select"));
    	if(dateSelectJson != null) {
    		String colorString = dateSelectJson.optString("border");
    		dateBorderColor = ViewUtils.parseColor(colorString);
    		
    		ViewUtils tmpViewUtils = new ViewUtils(getActivity());
			// The width arrives in dp and is converted to pixels; both fields are assigned before
			// createBorder runs because it reads them.
			int borderWidth = dateSelectJson.optInt("border_width");
			dateBorderWidth = tmpViewUtils.dpToPx(borderWidth);
			// Borders the whole layout first, then createPicker gives the date picker the same
			// border.
			createBorder(dialogLayout);
    		
			createPicker();
    		createHeader(dateSelectJson);
    	}
	}

    private void createButton() {
    	JSONObject selectionJson = JsonUtils.asJSONObject(bundle.getString("extra_selection"));
    	if(selectionJson != null) {
    		String value = selectionJson.optString("value");
    		int color = ViewUtils.parseColor(selectionJson.optString("background"));
    		int textColor = ViewUtils.parseColor(selectionJson.optString("text_color"));
    		
    		Button button = ViewUtils.viewById(dialogLayout, R.id.buttonClose);
			button.setText(value);
			button.setTextColor(textColor);
			button.setBackgroundColor(color);
			// Confirming reads the picker and spinners at click time, not the values set when the
			// dialog opened.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveDateAndDismiss();
				}
			});
    	}
    }

	private void saveDateAndDismiss() {
		int year = picker.getYear();
    	int month = picker.getMonth();
    	int day = picker.getDayOfMonth();
		// Spinner positions 0 to 11 stand for hours 1 to 12. AM turns 12 into 0 by modulo and
		// leaves 1 to 11. PM adds 12 to 1 to 11 and keeps 12, so position 11 gives 12 (noon) with
		// PM and 0 (midnight) with AM.
		int hour = hourSpinner.getSelectedItemPosition() + 1;
		if (amPmSpinner.getSelectedItemPosition() == 0)
			hour = hour % 12;
		else {
			if (hour < 12) hour = hour + 12;
		}
		Calendar cal = Calendar.getInstance();
		// Minutes and seconds are zeroed; milliseconds keep whatever getInstance supplied.
		cal.set(year, month, day, hour, 0,0);
		
		selectedDateValue  = cal.getTime();
		if(dateTimeChooserCallback != null) {
            dateTimeChooserCallback.onSelectedDate(selectedDateValue);
        }
        dismiss();
	}
    
	private void createTimeAmPm() {
		JSONObject timeSelectJson = JsonUtils.asJSONObject(bundle.getString("extra_time_select"));
    	if(timeSelectJson != null) {
    		TextView amPmHeader = ViewUtils.viewById(dialogLayout, R.id.txtTimeHeader);
    		hourSpinner = ViewUtils.viewById(dialogLayout, R.id.hour);
    		amPmSpinner = ViewUtils.viewById(dialogLayout, R.id.ampm);
    		
    		// Defaults to true, so an absent exists key still shows the time row. False hides the
    		// header and both spinners, but they are still looked up and later set by setValues.
    		boolean exists  = timeSelectJson.optBoolean("exists",true);
    		if(exists) {
    			String value = timeSelectJson.optString("value");
        		float textSize = ViewUtils.fromComponentTextSizeToSP(getActivity(), timeSelectJson.optDouble("text_size"));
        		int textColor = ViewUtils.parseColor(timeSelectJson.optString("text_color"));
    			
        		amPmHeader.setText(value);
        		amPmHeader.setTextSize(textSize);
        		amPmHeader.setTextColor(textColor);
    		} else {
    			amPmHeader.setVisibility(View.GONE);
    			hourSpinner.setVisibility(View.GONE);
    			amPmSpinner.setVisibility(View.GONE);
    		}
    	}
    
	}

	private void createPicker() {
		picker = ViewUtils.viewById(dialogLayout, R.id.datePicker);
		createBorder(picker);
	}

	private void createHeader(JSONObject dateSelectJson) {
		Context context = getActivity();
		// The image attribute is passed through Utils.parseAttributeValue with the pipeline before
		// it is fetched into headerImage.
		String imageUrl = Utils.parseAttributeValue(context.getApplicationContext(), dateSelectJson.optString("image"), pipeline);
		String value = dateSelectJson.optString("value");
    	float textSize = ViewUtils.fromComponentTextSizeToSP(context, dateSelectJson.optDouble("text_size"));
    	int textColor = ViewUtils.parseColor(dateSelectJson.optString("text_color"));
    	
		ImageView headerImage = ViewUtils.viewById(dialogLayout, R.id.header_image);
		TextView dateHeader = ViewUtils.viewById(dialogLayout, R.id.dateHeader);
		
		dateHeader.setText(value);
		dateHeader.setTextSize(textSize);
		dateHeader.setTextColor(textColor);
		
		ImageFetcher.getAsyncImageView(context, imageUrl, headerImage);
	}
	
	private void createPostNowLink(){
		Context context = getActivity();
		JSONObject nowSelectJson = JsonUtils.asJSONObject(bundle.getString("extra_now_select"));
		if(nowSelectJson != null) {
			TextView nowLink = ViewUtils.viewById(dialogLayout, R.id.nowLink);
			
			// Defaults to true, so an absent exists key still shows the link; false hides it.
			boolean exists = nowSelectJson.optBoolean("exists",true);
			if(exists) {
				String value = nowSelectJson.optString("value");
				float textSize = ViewUtils.fromComponentTextSizeToSP(context, nowSelectJson.optDouble("text_size"));
				String textColor = nowSelectJson.optString("text_color");
				
				nowLink.setText(value);
				nowLink.setTextSize(textSize);
				nowLink.setTextColor(ViewUtils.parseColor(textColor));
				nowLink.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Reports the moment of the tap and ignores the picker and spinner
						// selections.
						selectedDateValue = Calendar.getInstance().getTime();
						if(dateTimeChooserCallback != null) {
				            dateTimeChooserCallback.onSelectedDate(selectedDateValue);
				        }
				        dismiss();
					}
				});
				
			} else {
				nowLink.setVisibility(View.GONE);
			}
		}
	}
    
	private void createBorder(View view) {
		// White fill with the stored border color and pixel width.
		Drawable background = BackgroundDrawable.create(Color.WHITE, dateBorderColor, dateBorderWidth);
		DeprecateUtils.setBackground(view, background);
	}
	
	private void setValues() {
		
		Calendar cal = Calendar.getInstance();
		
		
		cal.setTime(selectedDateValue);
		int year = cal.get(Calendar.YEAR); 
		int month = cal.get(Calendar.MONTH); 
		int day = cal.get(Calendar.DAY_OF_MONTH);
		picker.updateDate(year, month, day);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Inverse of the mapping in saveDateAndDismiss: hour 0 gives position 11 (12), hour 13
		// gives position 0 (1), and hour 12 gives position 11.
		int pos = (hour + 11) % 12;
		
		hourSpinner.setSelection(pos);
		
		// AM_PM is 0 for AM and 1 for PM, matching the spinner positions that saveDateAndDismiss
		// checks.
		int amPm = cal.get(Calendar.AM_PM);
		amPmSpinner.setSelection(amPm);
	}

	/**
	 * Receives the chosen date from either the confirm button or the now link.
	 */
	public interface DateTimeChooserCallback {
        void onSelectedDate(Date date);
    }
}
