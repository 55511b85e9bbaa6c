/*
 * Shows a date-time value from the pipeline and lets the user change it through a date picker
 * dialog. The value is read from the output binding, or else the "value" attribute, as a UTC
 * "yyyy-MM-dd HH:mm:ss" string, and the current time is used if it does not parse. dateValue is
 * the shared state: getView, onSelectedDate, onActivityResult and onDestroy each update or
 * re-publish it through setOut, which writes it back in the UTC pattern. The same methods show it
 * with clientDateFormatter. Only the small layout wires up the text field and the change button.
 */
package com.rennevex.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateTimeChooserComponentElement extends BaseComponentElement implements DatePickerDialog.DateTimeChooserCallback {
    /**
     * Request code that onActivityResult checks before reading an "extra_date" result; any other
     * code is passed to the superclass.
     */
    private static final int REQ_CODE = 1001;

    /**
     * Assigned only when getView inflates the small layout, and updated afterwards by
     * onSelectedDate and onActivityResult.
     */
    private TextView dateTime;

    /**
     * Comes from the "exists" flag of the "change" attribute; when false the change button is
     * hidden, though it still gets its text, colour and listener.
     */
    private boolean displayChange;
    private String changeText, changeTextColor;

    /**
     * Wire format for the pipeline, with a fixed pattern, US locale and UTC; it parses the
     * incoming value and formats setOut's output.
     */
    private final SimpleDateFormat serverDateFormatter;
    private final SimpleDateFormat clientDateFormatter;
    private Date dateValue;

    /**
     * Configuration objects sent to the picker dialog as JSON strings each time the change button
     * is clicked.
     */
    private JSONObject dateSelectJson, timeSelectJson, nowSelectJson, selectionJson;
    /**
     * Same pattern as the wire format but in the device time zone, so 12:00:00 UTC is written as
     * 14:00:00 on a UTC+2 device; used to exchange dates with the picker.
     */
    private SimpleDateFormat dateFormat;

    public DateTimeChooserComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);

        // The "main_date_time" attribute must be present, because optString is called on it
        // without a null check.
        JSONObject mainDateTimeJson = getComponentAttribute("main_date_time");
        JSONObject changeJson = getComponentAttribute("change");

        // Without a "change" attribute, displayChange stays false and changeText and
        // changeTextColor stay null.
        if (changeJson != null) {
            displayChange = changeJson.optBoolean("exists");
            changeText = changeJson.optString("value");
            changeTextColor = changeJson.optString("text_color");
        }

        String sDateTimeFormat = mainDateTimeJson.optString("date_time_format");

        // The pattern passes through parseAttributeValue first, so an empty result selects the
        // default formatter below.
        sDateTimeFormat = parseAttributeValue(sDateTimeFormat);

        dateSelectJson = getComponentAttribute("date_select");
        timeSelectJson = getComponentAttribute("time_select");
        nowSelectJson = getComponentAttribute("now_select");
        selectionJson = getComponentAttribute("selection");

        serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        serverDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Display uses the configured date_time_format, or else the default pattern of the default
        // locale, in the device time zone, so the same instant can show a different wall-clock
        // time than the pipeline value.
        if (TextUtils.isEmpty(sDateTimeFormat)) {
            clientDateFormatter = new SimpleDateFormat();
        } else {
            clientDateFormatter = new SimpleDateFormat(sDateTimeFormat);
        }
        clientDateFormatter.setTimeZone(TimeZone.getDefault());

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @Override
    public View getView(ViewGroup parent) {
        // Only the exact attribute value "small" selects the compact layout; any other value, or
        // none, uses the default layout.
        boolean small = "small".equals(getComponentAttribute("size"));

        View view;

        // A value already stored under the output binding takes precedence over the "value"
        // attribute, so a rebuilt view keeps the earlier choice.
        String serverDateString = pipeline.getOut(getBindingOut());
        if (serverDateString == null) {
            serverDateString = getStringComponentAttribute("value");
        }

        try {
            // An empty or differently formatted string fails to parse here, and the current time
            // is used instead.
            dateValue = serverDateFormatter.parse(serverDateString);
        } catch (ParseException e) {
            dateValue = Calendar.getInstance().getTime();

            e.printStackTrace();
        }

        // Publishes the parsed or fallback value at once, so the pipeline holds a normalised UTC
        // string before the user touches the control.
        setOut();

        String clientDateString = clientDateFormatter.format(dateValue);

        if (!small) {
            view = inflateDefaultLayout();
        }
        else {
            view = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_date_time_chooser_small);

            // In RTL layouts the date row is mirrored and moved to the right edge by changing its
            // LinearLayout gravity.
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                LinearLayout dateLayout = ViewUtils.viewById(view,R.id.dateLayout);
                dateLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dateLayout.getLayoutParams();
                params.gravity = Gravity.RIGHT;
                dateLayout.setLayoutParams(params);
            }

            ViewUtils.setViewBackgroundColors(getParsedAttributes(),view);
            getViewUtils().setPaddingFromAttributes(getParsedAttributes(),view);

            dateTime = ViewUtils.viewById(view,R.id.textDateTime);

            ViewUtils.handleTextView(dateTime,this);
            dateTime.setText(clientDateString);

            final TextView btnSetDateTime = ViewUtils.viewById(view,R.id.btnDateTime);

            ViewUtils.handleTextView(btnSetDateTime,this);
            
            if (!displayChange) {
                btnSetDateTime.setVisibility(View.GONE);
            }

            btnSetDateTime.setText(changeText);
            btnSetDateTime.setTextColor(ViewUtils.parseColor(changeTextColor));

            btnSetDateTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker receives the current value in device-local time via dateFormat,
                    // not the UTC wire string.
                    String extraDate = dateFormat.format(dateValue);

                    Bundle bundle = new Bundle();
                    bundle.putString("extra_date", extraDate);
                    // These toString calls require the date_select, time_select, now_select and
                    // selection attributes to exist.
                    bundle.putString("extra_date_select",dateSelectJson.toString());
                    bundle.putString("extra_time_select",timeSelectJson.toString());
                    bundle.putString("extra_now_select",nowSelectJson.toString());
                    bundle.putString("extra_selection",selectionJson.toString());
                    bundle.putString("extra_pipeline",pipeline.toJsonString());

                    // The dialog reports the chosen date back through onSelectedDate on this
                    // element.
                    DatePickerDialog.newInstance(bundle,DateTimeChooserComponentElement.this)
                                    .show(context.getFragmentManager(),"date_picker_dialog");
                }
            });
        }

        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
            // The result is in the local wire pattern; if it fails to parse, the previous
            // dateValue is kept but is still re-published and redisplayed.
            String dateString = data.getStringExtra("extra_date");

            try {
                dateValue = dateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            setOut();

            String clientDateString = clientDateFormatter.format(dateValue);

            dateTime.setText(clientDateString);
        }
        else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Stores dateValue as a UTC string only when an output binding is configured; otherwise
     * nothing is written.
     */
    private void setOut() {
        String sout = getBindingOut();
        if (sout != null) {
            String serverDateString = serverDateFormatter.format(dateValue);
            pipeline.addOut(sout,serverDateString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Re-publishing on destroy leaves the last chosen value in the pipeline after the view is
        // gone.
        setOut();
    }

    @Override
    public void onSelectedDate(Date date) {
        // Picker callback: the new date replaces dateValue, goes to the pipeline in UTC and is
        // shown in device time.
        dateValue = date;

        setOut();

        String clientDateString = clientDateFormatter.format(dateValue);

        dateTime.setText(clientDateString);
    }
}
