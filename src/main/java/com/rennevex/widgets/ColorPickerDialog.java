/*
 * Lets the user pick a color in a dialog where a ColorPickerView, a hex EditText and an indicator
 * view stay in sync through one color field. Dragging the picker reaches onChangeColor, which
 * repaints the indicator and rewrites the hex text. Typing a complete hex code parses it and moves
 * the picker. updateTextOnly stops the programmatic text write from being parsed back into the
 * picker. OK or Cancel hands the current color, or a cancel, to the registered callback.
 */
package com.rennevex.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.caladbolg.ColorPickerView;
import com.caladbolg.OnChangeColorListener;
import com.rennevex.sdk.R;
import com.rennevex.util.ViewUtils;

public class ColorPickerDialog extends DialogFragment

        implements DialogInterface.OnClickListener, TextWatcher, OnChangeColorListener {

	/**
	 * Color and title go into the arguments bundle, but the callback is held only in a field, so a
	 * fragment recreated by the system has no callback.
	 */
	public static ColorPickerDialog newInstance(int color, String title, ColorPickerCallback colorPickerCallback) {

		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("color", color);
		bundle.putString("title", title);
		dialog.setArguments(bundle);
		dialog.setColorPickerCallback(colorPickerCallback);
		return dialog;
	}

	private int color;
	private View colorIndicatorView;
	private EditText colorCodeEdit;

	/* Constructors and Dialog access */

	public ColorPickerDialog() {}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle = getArguments();
		color = bundle.getInt("color");
		String title = bundle.getString("title");

		View v = View.inflate(getActivity(), R.layout.dialog_color_picker, null);
		colorIndicatorView = v.findViewById(R.id.view_color_indicator);
		colorPickerView = (ColorPickerView) v.findViewById(R.id.view_color_picker);
		colorCodeEdit = (EditText) v.findViewById(R.id.edit_text_color_code);

		colorPickerView.setColor(color);
		// The watcher is attached first, so the flag set for the initial text is used up by it.
		colorCodeEdit.addTextChangedListener(this);
		setColorToIndicators();

		colorPickerView.setOnChangeColor(this);

		return new AlertDialog.Builder(getActivity()).setTitle(title).setView(v)
				.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this).create();
	}

    @Override public void onChangeColor(int color) {
        this.color = color;
        setColorToIndicators();
    }

	/**
	 * Moves focus off the EditText and hides the soft keyboard before replacing its text.
	 */
	private void setColorToIndicators() {

	    updateColorIndicator();
		colorIndicatorView.requestFocus();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(colorIndicatorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Must be set before setText: afterTextChanged clears it and returns, skipping the parse
		// for this one write.
		updateTextOnly = true;
        String hexColor = ViewUtils.hexColor(color);
        colorCodeEdit.setText(hexColor);
	}

	/* TextWatcher interface methods */

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override public void afterTextChanged(Editable s) {

		if (updateTextOnly) {
			updateTextOnly = false;
			return;
		}

		// Only full seven-character codes such as "#FF8800" are parsed; partial input while
		// typing, or longer forms with alpha, is ignored. An invalid seven-character string throws
		// and leaves the color unchanged.
		if (s.length() == 7) {

			String colorValue = s.toString();

			try {
				color = Color.parseColor(colorValue);
				updateColorIndicator();
				colorPickerView.setColor(color);

			} catch (Exception e) {
				// Intentionally ignoring invalid color input
			}
		}
	}

    private boolean updateTextOnly;

    private ColorPickerView colorPickerView;

	/* Dialog callback registration */
	private ColorPickerCallback colorPickerCallback;
	void setColorPickerCallback(ColorPickerCallback colorPickerCallback) {
		this.colorPickerCallback = colorPickerCallback;
	}

    private void updateColorIndicator() {
        colorIndicatorView.setBackgroundColor(color);
        colorIndicatorView.invalidate();
    }

	/* DialogInterface.OnClickListener interface methods */
	@Override public void onClick(DialogInterface dialog, int which) {
		// Only the two buttons are handled; closing the dialog any other way calls neither
		// callback method.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (colorPickerCallback != null) {
					colorPickerCallback.onPickColor(color);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				if (colorPickerCallback != null) {
					colorPickerCallback.onCancel();
				}
				break;
		}
	}

	/** ColorPickerDialog caller must provide an implementation of ColorPickerCallback */
	public static interface ColorPickerCallback {
		public void onPickColor(int color);
		public void onCancel();
	}

}
