/*
 * Builds one view of a flow from JSON: the BaseNAAModel fields, view type and name, step_info
 * texts, a ComponentModel for each component object, and analytics settings. Each component links
 * back to this view, and the view keeps its owning FlowModel and its position in the flow's views
 * array. With null JSON, only the flow link and index are set.
 */
package com.rennevex.model;

import com.rennevex.util.Logger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewModel extends BaseNAAModel {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ViewModel.class);

	protected int indexInFlow = 0;

	protected String view;
	private String viewName;
	protected String helpText;
	protected String helpTitle;
	protected String title;
	
	protected FlowModel flowModel;
	protected LinkedList<ComponentModel> components = new LinkedList<>();
	protected JSONObject analytics;
	private JSONObject errorAnalytics;
	protected String forwardAnalytics;

	public ViewModel(FlowModel flowModel, JSONObject jsonObject, int indexInFlow) {
		this.flowModel = flowModel;
		this.indexInFlow = indexInFlow;
		if (jsonObject != null) {
			// parse fills the inherited fields first. The fields below are read from the same
			// object directly and are not transient, so parse does not rebuild them.
			parse(jsonObject);

			this.view = jsonObject.optString("view");
			// viewName holds the same name key that BaseNAAModel reads into name, but it is not
			// transient.
			this.viewName = jsonObject.optString("name");

			
			// Without step_info, helpText, helpTitle and title stay null.
			JSONObject stepInfo = jsonObject.optJSONObject("step_info");
			if (stepInfo != null) {
				helpText = stepInfo.optString("help_text");
				helpTitle = stepInfo.optString("help_title");
				title = stepInfo.optString("title");
			}
			

			JSONArray components = jsonObject.optJSONArray("components");
			if (components != null) {
				for (int i = 0; i < components.length(); i++) {
					JSONObject jsonComponent = components.optJSONObject(i);
					if (jsonComponent == null) {
						// Non-object entries are logged and skipped, so component positions can
						// differ from array indexes.
						log.e("View model without object component at index " + i + " - skipped");
						continue;
					}
					ComponentModel component = new ComponentModel(this, jsonComponent);
					this.components.add(component);
				}
			}

			this.analytics = jsonObject.optJSONObject("analytics");
			this.errorAnalytics = jsonObject.optJSONObject("error_analytics");
			
			// Stored as the array's JSON text; it stays null when forward_analytics is absent or
			// is not an array.
			JSONArray forwardAnalytics = jsonObject.optJSONArray("forward_analytics");
			if (forwardAnalytics != null) {
				this.forwardAnalytics = forwardAnalytics.toString();
			}

		}
	}

	public int getIndexInFlow() {
		return indexInFlow;
	}

	public String getView() {
		return view;
	}
	
	public String getViewName() {
		return viewName;
	}

	public String getTitle() {
		return title;
	}

	public FlowModel getFlowModel() {
		return flowModel;
	}

	public List<ComponentModel> getComponents() {
		return components;
	}

	public JSONObject getAnalyticFields() {
		return analytics;
	}

	public JSONObject getErrorAnalyticFields() {
		return errorAnalytics;
	}

	public String getForwardAnalyticFields() {
		return forwardAnalytics;
	}
	
	@Override
	public String toString() {
		return "ViewModel [view=" + view + ", name=" + name + ", helpText=" + helpText + ", helpTitle=" + helpTitle + ", title=" + title + ", attributes=" + attributes
				+ ", components=" + components + ", beginActions=" + beginActions + ", endActions=" + endActions + ", analytics=" + analytics + ", errorAnalytics=" + errorAnalytics
				+ "]";
	}

	public boolean isAllowRefresh(){
		// The attributes field is read without the getter's re-parse, so the constructor's parse
		// must already have set it. An absent allow_refresh counts as true, and a string value
		// counts as true only when it equals true, ignoring case.
		Boolean v = this.attributes.getBoolean("allow_refresh");
		return v==null ? true : v.booleanValue();
	}
}
