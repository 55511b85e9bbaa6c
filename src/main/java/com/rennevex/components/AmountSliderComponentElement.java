/*
 * Builds a slider whose stored amount runs from min to max while the underlying bar counts from
 * zero, so every read adds min and every write subtracts it. getView reads the layout attributes
 * and seeds the bar from the value already in the pipeline under the binding key, or from hint_min
 * when there is none. It then styles the labels and attaches a listener. The listener keeps the
 * amount label and the pipeline value in step with each change, and snaps the bar to a multiple of
 * jumps when a drag ends.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.Slider;

public class AmountSliderComponentElement extends ClickableComponentElement {
	
	/**
	 * Image URL for the thumb, read once in the constructor from the slider_pointer attribute and
	 * handed to the slider in getView.
	 */
	private String thumbImageUrl;
	/**
	 * Pipeline key that receives the chosen amount; it is written at build time and again on every
	 * progress change.
	 */
	private String bindingOut;
	
	public AmountSliderComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
		this.thumbImageUrl = getStringComponentAttribute("slider_pointer");
	}

	@Override
	public View getView(ViewGroup root) {
		
		
		View v = inflateDefaultLayout();
		final Slider slider = ViewUtils.viewById(v,R.id.slider);
		final TextView topTextView = ViewUtils.viewById(v,R.id.textView);
		final TextView amountTextView = ViewUtils.viewById(v,R.id.amountText);
		final TextView minIndicator = ViewUtils.viewById(v,R.id.minIndicator);
		final TextView maxIndicator = ViewUtils.viewById(v,R.id.maxIndicator);
		final TextView underTextView = ViewUtils.viewById(v,R.id.under_text);

		int hintMin =  getParsedAttributes().getInt("hint_min", 0);
		int hintMax =  getParsedAttributes().getInt("hint_max", 0);
		final int min = getParsedAttributes().getInt("min", 0);
		final int max = getParsedAttributes().getInt("max", 0);
		final int jumps = getParsedAttributes().getInt("jumps", 1);
		float topTextSize = ViewUtils.fromComponentTextSizeToSP(context, getParsedAttributes().getInt("top_text_size", 1));
		// String.valueOf on the raw attribute turns a missing top_text into the text "null" rather
		// than throwing.
		String topText = String.valueOf((Object) getParsedAttributes().get("top_text")) + " ";
		String underText = (String) getParsedAttributes().get("under_text");
		final String units = (String) getParsedAttributes().get("units");
		String topTextColor = getParsedAttributes().getString("top_text_color");
		String underTextColor = getParsedAttributes().getString("under_text_color");
		String amountTextViewColor = getParsedAttributes().getString("amount_background");
		String underTextGravity = getParsedAttributes().getString("under_text_gravity");

		
		
		bindingOut = getBindingOut();
		minIndicator.setText(units + Integer.toString(min));
		maxIndicator.setText(units + Integer.toString(max));
		underTextView.setText(underText);

		
		// The slider counts from zero to max - min, set before any progress so none is clamped early.
		slider.setMax(max - min);
		try {
			// Restores an amount already in the pipeline; if reading or casting it to Integer
			// throws, the catch starts the bar at hint_min instead.
			int existValue = (Integer) pipeline.getOut(bindingOut);
			slider.setProgress(existValue - min);
			// Writing back what the bar reports, rather than existValue, keeps the pipeline equal
			// to the shown position if setProgress limited the value.
			pipeline.addOut(bindingOut, slider.getProgress() + min);
		}catch (Exception e) {
			slider.setProgress(hintMin - min);
			pipeline.addOut(bindingOut, slider.getProgress() + min);
		}
		// The slider receives the hint and hard bounds as absolute amounts, not offset by min.
		slider.setLimits(hintMin, hintMax, min, max);
		slider.setThumbImageUrl(thumbImageUrl);
		topTextView.setText(topText);
		amountTextView.setText(units + Integer.toString(slider.getProgress() + min));

		topTextView.setTextSize(topTextSize);
		amountTextView.setTextSize(topTextSize);
		underTextView.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, 0.7f));

		topTextView.setTextColor(ViewUtils.parseColor(topTextColor));
		amountTextView.setTextColor(ViewUtils.parseColor(topTextColor));
		amountTextView.setBackgroundColor(ViewUtils.parseColor(amountTextViewColor));
		underTextView.setTextColor(ViewUtils.parseColor(underTextColor));
		
		underTextView.setGravity(ViewUtils.fromComponentGravityToViewGravity(underTextGravity));

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Rounds to the nearest step counted from min. With jumps 5 and progress 12, 12 /
				// 5 is 2.4, which rounds to 2, giving 10, so the amount becomes min + 10. A jumps
				// of zero or less leaves the position as dragged.
				if(jumps > 0){
				float progress = slider.getProgress();
				int newProgress = (Math.round(progress / jumps)) * jumps;
				slider.setProgress(newProgress);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Progress runs from 0 to max - min; anything past that is clamped here.
				if(progress > (max - min)) seekBar.setProgress(max - min);
				// Reads getProgress rather than the progress argument, so the label and the
				// pipeline see the clamped value.
				amountTextView.setText(units + Integer.toString(slider.getProgress() + min));
				slider.invalidate();
				pipeline.addOut(bindingOut, slider.getProgress() + min);
			}
		});
		return v;
	}
	
	

	@Override
	protected String[] getTranslateAttributes() {
		// Attribute keys this element names for translation, covering the label texts and the
		// thumb image attribute.
		return new String[] { "slider_pointer", "top_text", "under_text", "units", "units_text"};
	}


}
