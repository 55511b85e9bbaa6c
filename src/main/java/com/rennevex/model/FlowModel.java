/*
 * Builds a flow from JSON: the BaseNAAModel fields, then one ViewModel per entry of views, the in
 * and out strings, a start view index and a list of analytics dimension names. The constructor
 * times the parse with a Performance request named after the flow. Views, in/out and dimensions
 * are transient, so their getters re-run parse from the raw JSON when those fields come back null.
 * initialViewIndex uses -1 to mark that parsing has not happened yet.
 */
package com.rennevex.model;

import android.text.TextUtils;

import com.rennevex.util.C;
import com.rennevex.util.Performance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowModel extends BaseNAAModel {
	private static final long serialVersionUID = 1L;

	private transient String inObject;
	private transient String outObject;
	/**
	 * -1 tells getInitialViewIndex that parse has not run yet.
	 */
	private int initialViewIndex = -1;

	private int numberOfViews = 0;
	private transient List<ViewModel> flowDataViews;

	private transient List<String> analyticsDimensions;

	public FlowModel(JSONObject jsonObject) {
		if (jsonObject != null) {
			String flowId = jsonObject.optString("name");
			Performance.Request r = Performance.start("parse-flow", flowId);
			try {
				parse(jsonObject);
			} finally {
				// end runs in finally, so the timing request is closed even when parsing throws.
				r.end();
			}
		}
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		super.parse(jsonObject);

		flowDataViews = new ArrayList<>();
		JSONArray views = this.jsonObject.optJSONArray("views");
		if (views != null) {
			for (int i = 0; i < views.length(); i++) {
				JSONObject viewInstance = views.optJSONObject(i);
				// A non-object entry gives a null viewInstance, and the resulting ViewModel keeps
				// only its flow link and index i. View indexes therefore still match array
				// positions.
				flowDataViews.add(new ViewModel(this, viewInstance, i));
			}
			// This count includes non-object entries. The field is not transient, so it survives
			// deserialization while the view list does not.
			numberOfViews = views.length();
		}
		// A missing in or out key defaults to the text {}.
		this.inObject = this.jsonObject.optString("in", "{}");
		this.outObject = this.jsonObject.optString("out", "{}");

		String initialViewIndexString = this.jsonObject.optString("initial_view_index");
		// An absent or empty value selects view 0. Otherwise the string must be an integer, for
		// example "2" gives 2; anything else makes parseInt throw NumberFormatException.
		if (TextUtils.isEmpty(initialViewIndexString)) {
			this.initialViewIndex = 0;
		} else {
			this.initialViewIndex = Integer.parseInt(initialViewIndexString);
		}
		JSONArray dimensions = this.jsonObject.optJSONArray("analytics_dimensions");
		analyticsDimensions = new ArrayList<String>();
		if (dimensions != null)
			for (int i = 0; i < dimensions.length(); i++) {
				// optString coerces non-string entries and turns null ones into empty strings, so
				// the list length always equals the array length.
				analyticsDimensions.add(dimensions.optString(i, ""));
			}
	}

	// truncates the "link" array inside "in" to its first 30 entries
	@SuppressWarnings("unused")
	private void cleanupJson(JSONObject jsonObject) {
		try {
			JSONObject obj = jsonObject.optJSONObject("in");
			if (obj != null) {
				JSONArray arr = obj.optJSONArray("link");
				if (arr != null && arr.length() >= C.VALUES.FLOW_IN_LIMIT) {
					JSONArray arrNew = new JSONArray();
					for (int i = 0; i < C.VALUES.FLOW_IN_LIMIT; i++)
						arrNew.put(arr.opt(i));
					obj.put("link", arrNew);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int getNumberOfViews() {
		return numberOfViews;
	}

	public List<ViewModel> getViewsModel() {
		if (flowDataViews == null)
			parse(getJson());

		return flowDataViews;
	}
	
	public List<String> getAnalyticsDimensions(){
		if (analyticsDimensions == null)
			parse(getJson());
		return analyticsDimensions;
	}
	
	public int getInitialViewIndex() {
		// A deserialized model keeps its serialized index, so only a model that was never parsed
		// re-parses here.
		if (initialViewIndex == -1)
			parse(getJson());

		return initialViewIndex;
	}

	@Override
	public String toString() {
		return "FlowModel [name=" + name + ", flowDataViews=" + flowDataViews + ", beginActions=" + beginActions + ", endActions=" + endActions + ", inObject=" + inObject
				+ ", outObject=" + outObject + ", initialViewIndex=" + initialViewIndex + "]";
	}
}
