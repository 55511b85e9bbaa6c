/*
 * Builds a line chart view from a table-like JSON description: a list of columns, rows of data and
 * per-series styling, taken from the pipeline binding or a static "chart" attribute. getView reads
 * the display attributes and resolves the three arrays. loadGraphData then walks the columns: the
 * domain column becomes the x-axis labels, and each data column becomes one LineDataSet styled by
 * the series entry at the same position. Columns after a data column attach shape, color, icon and
 * click data to that column's points, and tapping a point fires a component event when the point
 * carries a click action.
 */
package com.rennevex.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.Entry2;
import com.rennevex.widgets.LineChart2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphComponentElement extends BaseComponentElement {
    private static final Logger log = Logger.getLogger(GraphComponentElement.class);
    /**
     * Set by createLineData; null until a domain column is seen, which addLineDataSet checks.
     */
    private LineData graphData;
    /**
     * Column descriptors, each an object with optional "label" and "role"; a column's position is
     * also its cell index in every data row.
     */
    private JSONArray columns;
    /**
     * Styling objects matched to data sets by order of creation, not by column index.
     */
    private JSONArray series;
    /**
     * Rows, each a JSONArray of cells indexed like the columns.
     */
    private JSONArray data;

    public GraphComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup viewGroup) {
        View v = inflateDefaultLayout();
        LineChart2 chart = (LineChart2) v.findViewById(R.id.chart);
        String description = getComponentAttribute("text", "");
        String noDataText = getComponentAttribute("no_data_text", "");
        int animateXDuration = getIntComponentAttribute("animate_x", 0);
        int animateYDuration = getIntComponentAttribute("animate_y", 0);
        String valueFormatterType = getComponentAttribute("value_formatter", "");
        String yLabelsFormatterType = getComponentAttribute("y_labels_formatter", "");
        String yLabelsPositionType = getComponentAttribute("y_labels_position", "");
        String xLabelsPositionType = getComponentAttribute("x_labels_position", "");
        boolean drawLegend = getComponentAttribute("draw_legend", true);
        // The bound pipeline value takes priority; the static "chart" attribute is read only when
        // the binding yields null.
        JSONObject chartAttr = pipeline.getIn(getBindingIn());
        if (chartAttr == null) chartAttr = (JSONObject) getComponentAttribute("chart");
        if (chartAttr != null) {
            columns = pipeline.getValue(context, chartAttr.opt("columns"));
            data = pipeline.getValue(context, chartAttr.opt("data"));
            series = pipeline.getValue(context, chartAttr.opt("series"));
        }
        // Missing or unresolved arrays become empty so loadGraphData can iterate without null
        // checks; with no columns, graphData keeps its prior value, which is null on the first
        // call.
        if (columns == null) columns = new JSONArray();
        if (data == null) data = new JSONArray();
        if (series == null) series = new JSONArray();

        // Must run after the three arrays are set, since it reads all of them.
        loadGraphData();
        ValueFormatter valueFormatter = createValueFormatter(valueFormatterType);
        ValueFormatter yLabelsFormatter = createValueFormatter(yLabelsFormatterType);

        chart.setDescription(description);
        chart.setNoDataTextDescription(noDataText);
        chart.setData(graphData);
        chart.setDrawYValues(false);
        chart.setHighlightEnabled(false);
        chart.setHighlightIndicatorEnabled(false);
        chart.setValueFormatter(valueFormatter);
        chart.setDrawLegend(drawLegend);

        YLabels yLabels = chart.getYLabels();
        yLabels.setFormatter(yLabelsFormatter);
        yLabels.setPosition(parseYLabelsPosition(yLabelsPositionType));

        XLabels xLabels = chart.getXLabels();
        xLabels.setPosition(parseXLabelsPosition(xLabelsPositionType));

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int position) {
                // Every entry built by prepareDataColumn carries an EntryData, so the cast holds
                // for points from this chart's data sets.
                EntryData entryData = (EntryData) entry.getData();
                // Points without a click_action cell do nothing on selection.
                if (!TextUtils.isEmpty(entryData.clickAction)) {
                    Bundle b = Utils.getActionBundleAndUpdatePipeline(pipeline, entryData.clickAction, false, entryData.actionData, context);
                    fireComponentEvent(component, entryData.clickAction, b);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // Each duration drives its own axis; both set calls animateXY in matching order.
        if (animateXDuration > 0 && animateYDuration > 0) {
            chart.animateXY(animateXDuration, animateYDuration);
        } else if (animateXDuration > 0) {
            chart.animateX(animateXDuration);
        } else if (animateYDuration > 0) {
            chart.animateY(animateYDuration);
        }
        return v;
    }

    /**
     * Maps the y_labels_position attribute to the library enum; an empty or unknown value falls
     * back to BOTH_SIDED, the same result as "both_sided".
     */
    private YLabels.YLabelPosition parseYLabelsPosition(String positionType) {
        YLabels.YLabelPosition value;
        switch (positionType) {
            case "left":
                value = YLabels.YLabelPosition.LEFT;
                break;
            case "right":
                value = YLabels.YLabelPosition.RIGHT;
                break;
            case "both_sided":
                value = YLabels.YLabelPosition.BOTH_SIDED;
                break;
            case "left_inside":
                value = YLabels.YLabelPosition.LEFT_INSIDE;
                break;
            case "right_inside":
                value = YLabels.YLabelPosition.RIGHT_INSIDE;
                break;
            default:
                value = YLabels.YLabelPosition.BOTH_SIDED;
        }
        return value;
    }

    /**
     * Same mapping for x labels, defaulting to BOTTOM, so "" and "bottom" give the same result.
     */
    private XLabels.XLabelPosition parseXLabelsPosition(String positionType) {
        XLabels.XLabelPosition value;
        switch (positionType) {
            case "top":
                value = XLabels.XLabelPosition.TOP;
                break;
            case "bottom":
                value = XLabels.XLabelPosition.BOTTOM;
                break;
            case "both_sided":
                value = XLabels.XLabelPosition.BOTH_SIDED;
                break;
            case "top_inside":
                value = XLabels.XLabelPosition.TOP_INSIDE;
                break;
            case "bottom_inside":
                value = XLabels.XLabelPosition.BOTTOM_INSIDE;
                break;
            default:
                value = XLabels.XLabelPosition.BOTTOM;
        }
        return value;
    }

    /**
     * Returns null for an empty or unrecognised type, so the chart receives a null formatter in
     * that case. The NumberFormat variants use the default locale; for example "percent" renders
     * 0.25 as 25%, and "integer" rounds half-even, so 2.5 becomes 2.
     */
    private ValueFormatter createValueFormatter(String formatterType) {
        NumberFormat numberFormat;
        switch (formatterType) {
            // Math.round rounds half up, so 2.5 becomes 3 here, unlike the "integer" formatter.
            case "round":
                return new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return String.valueOf(Math.round(value));
                    }
                };
            case "general":
                numberFormat = NumberFormat.getInstance();
                break;
            case "integer":
                numberFormat = NumberFormat.getIntegerInstance();
                break;
            case "currency":
                numberFormat = NumberFormat.getCurrencyInstance();
                break;
            case "percent":
                numberFormat = NumberFormat.getPercentInstance();
                break;
            default:
                return null;
        }

        return new DefaultValueFormatter(numberFormat);
    }

    /**
     * Adapts a java.text.NumberFormat to the chart library's formatter interface; the float is
     * widened to double before formatting.
     */
    private static class DefaultValueFormatter implements ValueFormatter {

        private NumberFormat numberFormat;

        public DefaultValueFormatter(NumberFormat f) {
            numberFormat = f;
        }

        @Override
        public String getFormattedValue(float value) {
            return numberFormat.format(value);
        }
    }


    /**
     * Classifies each column by its role. "domain", or an empty role at index 0, supplies the x
     * labels. "data", or an empty role after index 0 with a non-empty label, becomes a data set.
     * Other roles are skipped here and read by applyNonDataColumnsChanges. Example: roles ["", "",
     * "shape"] with labels ["x", "Sales", ""] make column 0 the domain and column 1 a set named
     * Sales.
     */
    private void loadGraphData() {
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.optJSONObject(i);
            String label = column.optString("label");
            String role = column.optString("role");
            if (role.equals("domain") || (role.isEmpty() && i == 0)) {
                createLineData(i);
            } else if (role.equals("data") || (role.isEmpty() && i > 0 && !label.isEmpty())) {
                addLineDataSet(i, label);
            }
        }
    }

    private void addLineDataSet(int index, String label) {
        // A data column before any domain column aborts view creation with an exception.
        if (graphData == null) {
            throw new RuntimeException("Graph requires domain role column before data column");
        }
        ArrayList<Entry> values = prepareDataColumn(index);
        LineDataSet dataSet = new LineDataSet(values, label);

        graphData.addDataSet(dataSet);

        // The set just added is last, so its position among data sets picks the series entry: the
        // second data column uses series[1] whatever its column index.
        int seriesIndex = graphData.getDataSetCount() - 1;

        JSONObject attrs = series.optJSONObject(seriesIndex);
        applyDataSetChanges(dataSet, attrs);
    }


    /**
     * Only the three recognised keys are applied and others are ignored; a null attrs, meaning no
     * series entry at that position, leaves the library defaults.
     */
    private void applyDataSetChanges(LineDataSet dataSet, JSONObject attrs) {
        if (attrs == null) return;
        Iterator<?> keys = attrs.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            switch (key) {
                case "line_width":
                    double lineWidth = attrs.optDouble("line_width");
                    dataSet.setLineWidth((float) lineWidth);
                    break;
                case "line_color":
                    String lineColor = attrs.optString("line_color");
                    dataSet.setColor(ViewUtils.parseColor(lineColor));
                    break;
                case "draw_circles":
                    boolean drawCircles = attrs.optBoolean("draw_circles");
                    dataSet.setDrawCircles(drawCircles);
                    break;
            }
        }
    }


    /**
     * One label per row, read from the domain column; a null cell yields an empty label so the
     * label count still equals the row count.
     */
    private void createLineData(int index) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            String label = row.isNull(index) ? "" : row.optString(index);
            values.add(label);
        }

        // Replaces any previously built LineData, so data sets must be added after this call.
        graphData = new LineData(values);
    }

    /**
     * Builds one entry per row whose cell is not null. It uses the row position as the x index, so
     * skipped rows leave gaps instead of shifting later points. Example: cells [3, null, "4.5"]
     * give entries at x=0 with 3 and at x=2 with 4.5.
     */
    private ArrayList<Entry> prepareDataColumn(int index) {
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // The entry starts at 0, and a cell of a type other than String, Double or Integer
            // keeps that value.
            Entry2 entry = new Entry2(0f, i, new EntryData());
            JSONArray row = data.optJSONArray(i);
            if (row.isNull(index)) continue;
            Object value = row.opt(index);
            if (value instanceof String) {
                // A string that is not a number makes Float.valueOf throw NumberFormatException.
                entry.setVal(Float.valueOf((String) value));
            } else if (value instanceof Double) {
                entry.setVal(((Double) value).floatValue());
            } else if (value instanceof Integer) {
                entry.setVal((Integer) value);
            }
            applyNonDataColumnsChanges(index, entry, row);
            values.add(entry);
        }
        return values;
    }

    /**
     * Scans the columns to the right of the data column until the next column with role "data",
     * applying each non-null cell to this entry. Example: columns [domain, A, shape, B,
     * shape_color] give A's points a shape and B's points a shape color. A column with an empty
     * role does not stop the scan.
     */
    private void applyNonDataColumnsChanges(int index, Entry2 entry, JSONArray row) {
        EntryData entryData = (EntryData) entry.getData();
        for (int i = index + 1; i < columns.length(); i++) {
            JSONObject colObject = columns.optJSONObject(i);
            if (colObject != null) {
                String role = colObject.optString("role");
                if (role.equals("data")) return;
                if (!row.isNull(i)) {
                    switch (role) {
                        case "shape":
                            String shapeString = row.optString(i);
                            LineChart2.Shape shape = LineChart2.Shape.parse(shapeString);
                            entry.setShape(shape);
                            break;
                        case "shape_color":
                            String shapeColorString = row.optString(i);
                            int shapeColor = ViewUtils.parseColor(shapeColorString);
                            entry.setShapeColor(shapeColor);
                            break;
                        case "icon":
                            String iconName = row.optString(i);
                            entry.setIconName(iconName);
                            break;
                        case "click_action":
                            // click_action and action_data cells are resolved through the pipeline
                            // and stored for the selection listener set in getView.
                            entryData.clickAction = (String) pipeline.getValue(context, row.opt(i));
                            break;
                        case "action_data":
                            entryData.actionData = (JSONObject) pipeline.getValue(context, row.opt(i));
                            break;
                    }
                }
            }
        }
    }


    /**
     * Per-point payload read by the selection listener; both fields stay null unless the matching
     * column is present.
     */
    static class EntryData {
        String clickAction;
        JSONObject actionData;
    }


}
