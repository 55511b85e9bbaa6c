package com.rennevex.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * String to String map, e.g. the "binding" of a component ({"in": "...", "out": "..."}).
 */
public class StringStringMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	/**
	 * Existing keys are overwritten; returns this for chaining.
	 */
	public StringStringMap addAll(JSONObject jsonObject) {
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, jsonObject.optString(key));
		}
		return this;
	}
}
