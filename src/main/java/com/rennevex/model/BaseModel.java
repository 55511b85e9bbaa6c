/*
 * Keeps a model's JSON both as a serializable string and as a transient parsed JSONObject. getJson
 * rebuilds the object from the string whenever it is null, for example after deserialization.
 */
package com.rennevex.model;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String rawJson = "{}";
	protected transient JSONObject jsonObject = null;

	protected void parse(JSONObject jsonObject) {
		if (jsonObject == null) {
			// A null input becomes an empty object, so subclasses can read this.jsonObject without
			// a null check.
			this.jsonObject = new JSONObject();
			this.rawJson = "{}";
		} else {
			this.jsonObject = jsonObject;
			this.rawJson = jsonObject.toString();
		}
	}

	public JSONObject getJson() {
		if (jsonObject != null) {
			return jsonObject;
		} else {
			try {
				jsonObject = new JSONObject(rawJson);
				return jsonObject;
			} catch (Exception e) {
				// If rawJson fails to parse, the error surfaces as an unchecked exception.
				throw new RuntimeException(e);
			}
		}
	}
	
	public String getRawJson() {
		return rawJson;
	}
}
