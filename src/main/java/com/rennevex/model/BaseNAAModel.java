/*
 * Parses the name, attributes, begin and end action lists and style objects that the flow, view
 * and component models share. All of these fields are transient, so each getter calls
 * parse(getJson()) when its field is null. That call rebuilds every field from the raw JSON string
 * kept by BaseModel.
 */
package com.rennevex.model;

import com.rennevex.util.Logger;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseNAAModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(BaseNAAModel.class);

	protected transient String name = null;
	protected transient StringObjectMap attributes = null;
	protected transient LinkedList<String> beginActions = null;
	protected transient LinkedList<String> endActions = null;
	protected transient LinkedList<JSONObject> styles = null;

	protected void parse(JSONObject jsonObject) {
		// super.parse must run first: it sets this.jsonObject, which every read below uses, and it
		// turns a null input into an empty object.
		super.parse(jsonObject);
		this.name = this.jsonObject.optString("name");

		// Fresh collections are created on each call, so a re-parse replaces earlier results
		// instead of appending to them.
		this.attributes = new StringObjectMap();
		this.beginActions = new LinkedList<String>();
		this.endActions = new LinkedList<String>();
		this.styles = new LinkedList<JSONObject>();

		JSONObject attributes = this.jsonObject.optJSONObject("attributes");
		if (attributes != null)
			this.attributes.addAll(attributes);

		JSONObject actions = this.jsonObject.optJSONObject("actions");
		if (actions != null) {
			JSONArray begin = actions.optJSONArray("begin");
			if (begin != null) {
				for (int i = 0; i < begin.length(); i++) {
					beginActions.add(begin.optString(i));
				}
			}
			JSONArray end = actions.optJSONArray("end");
			if (end != null) {
				for (int i = 0; i < end.length(); i++) {
					endActions.add(end.optString(i));
				}
			}
		}
		JSONArray jsonStyles = this.jsonObject.optJSONArray("styles");
		if (jsonStyles != null) {
			for (int i = 0; i < jsonStyles.length(); i++) {
				JSONObject jsonStyle = jsonStyles.optJSONObject(i);
				if (jsonStyle == null) {
					// A non-object entry, such as a string at index 2, is logged and dropped, so
					// the styles list can be shorter than the JSON array.
					log.e("Style without object style at index " + i + " - skipped");
					continue;
				}
				styles.add(jsonStyle);
			}
		}
	}

	public String getName() {
		if (name == null)
			parse(getJson());
		return name;
	}

	public StringObjectMap getAttributes() {
		if (attributes == null)
			parse(getJson());
		return attributes;
	}

	public LinkedList<JSONObject> getStyles() {
		// Unlike the other getters, an empty style list also triggers a re-parse, so a model
		// without styles parses again on every call.
		if (styles == null || styles.isEmpty())
			parse(getJson());
		return styles;
	}

	public LinkedList<String> getBeginActions() {
		if (beginActions == null)
			parse(getJson());
		return beginActions;
	}

	public LinkedList<String> getEndActions() {
		if (endActions == null)
			parse(getJson());
		return endActions;
	}

}
