/*
 * Flattens a JSONObject into a HashMap of Serializable values. Booleans and numbers stay typed,
 * nested arrays and objects are stored as JSON text under the key plus a $jsonarr or $json suffix,
 * and everything else is stored as a string. get and getAndCast reverse this by trying the plain
 * key, then key$json, then key$jsonarr, parsing suffixed text back into a JSONObject or JSONArray.
 * Typed helpers on top coerce the stored value to int, Boolean or String.
 */
package com.rennevex.model;

import com.rennevex.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringObjectMap extends HashMap<String, Serializable> {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(StringObjectMap.class);

	public StringObjectMap() {
	}

	public StringObjectMap addAll(StringObjectMap data) {
		putAll(data);
		return this;
	}

	/**
	 * Wraps the value in a one-key object and routes it through addAll, so a JSONObject ends up as
	 * text under key$json. A null value adds nothing because putOpt skips it.
	 */
	public StringObjectMap put(String key, JSONObject value) {
		try {
			JSONObject newObj = new JSONObject();
			newObj.putOpt(key, value);
			return this.addAll(newObj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public StringObjectMap addAll(JSONObject jsonObject) {
		if (jsonObject != null) {
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					// The true/false test runs first, so a string such as "TRUE" is stored as a
					// Boolean. If getString throws, the key falls through to the other types.
					String s = jsonObject.getString(key);
					if (s != null && ("true".equalsIgnoreCase(s) || ("false".equalsIgnoreCase(s)))) {
						Boolean val = jsonObject.getBoolean(key);
						put(key, val);
						continue;
					}
				} catch (JSONException e) {
				}
				try {
					// Numbers are tried before arrays and objects, and numeric strings such as "5"
					// are also stored as 5.0 here.
					Double val = jsonObject.getDouble(key);
					put(key, val);
				} catch (JSONException e) {
					try {
						JSONArray val = jsonObject.getJSONArray(key);
						// The suffix keeps JSON text apart from plain values; get and getAndCast
						// add the same suffix when reading.
						put(key + "$jsonarr", val.toString());
					} catch (JSONException e1) {
						try {
							JSONObject val = jsonObject.getJSONObject(key);
							put(key + "$json", val.toString());
						} catch (JSONException e2) {
							try {
								String val = jsonObject.getString(key);
								put(key, val);
							} catch (JSONException e3) {
								// A key that matches none of the types is logged and left out of
								// the map.
								log.e(key + " do nothing");

							}
						}
					}
				}
			}
		}
		return this;
	}

	/**
	 * Returns o when none of the three key forms exists or the stored value is null. A failed
	 * $json or $jsonarr parse returns null rather than the default. Because the cast is unchecked,
	 * a type mismatch is not caught here; it appears as a ClassCastException where the caller uses
	 * the result.
	 */
	public <T> T getAndCast(String key, T o) {
		if (this.containsKey(key)) {
			try {
				@SuppressWarnings("unchecked")
				T t = (T) super.get(key);
				if (t != null) {
					o = t;
				}
			} catch (Exception e) {
				log.w(e.getMessage(), e);
			}
		} else if (this.containsKey(key + "$json")) {
			try {
				@SuppressWarnings("unchecked")
				T t = (T) (new JSONObject((String) super.get(key + "$json")));
				o = t;
			} catch (Exception e) {
				o = null;
			}
		} else if (this.containsKey(key + "$jsonarr")) {
			try {
				@SuppressWarnings("unchecked")
				T t = (T) (new JSONArray((String) super.get(key + "$jsonarr")));
				o = t;
			} catch (Exception e) {
				o = null;
			}
		}

		return o;
	}

	public int getInt(String key, int def) {
		// The stored value must be a Number: 7.0 from addAll gives 7, and an absent key gives def.
		Number number =  getAndCast(key, def);
		return number.intValue();
	}

	/**
	 * A string must parse as an integer or NumberFormatException is thrown. A Double such as 2.9
	 * truncates to 2.
	 */
	public Integer getInt(String key) {
		Object o = this.get(key);
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			return Integer.parseInt((String) o);
		} else if (o instanceof Number) {
			Number n = (Number) o;
			return n.intValue();
		}
		throw new RuntimeException(key + ": " + o + ": not a number!");
	}

	public Boolean getBoolean(String key) {
		Object o = get(key);
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			// Any string other than true, ignoring case, gives false.
			return Boolean.parseBoolean((String) o);
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		}
		throw new RuntimeException(key + ": " + o + ": not a boolean!");
	}

	public String getString(String key) {
		return asString(getAndCast(key, null));
	}

	public String getString(String key, String def) {
		return asString(getAndCast(key, def));
	}

	/**
	 * addAll keeps numeric and "true"/"false" strings as Double or Boolean; they are given back as
	 * JSON writes them, so "5" stored as 5.0 reads "5".
	 */
	private static String asString(Object o) {
		try {
			return o instanceof Number ? JSONObject.numberToString((Number) o) : (o == null ? null : o.toString());
		} catch (JSONException e) {
			return o.toString();
		}
	}

	/**
	 * Because get parses key$json text into a JSONObject, such an object is converted to a map and
	 * written back under the plain key, which later lookups find first. A missing value, or any
	 * value other than a JSONObject or map, puts null under the key.
	 */
	public StringObjectMap getSubObject(String key) {
		Object o = this.get(key);
		StringObjectMap map = null;
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			map = new StringObjectMap().addAll(obj);
		} else if (o instanceof StringObjectMap) {
			map = (StringObjectMap) o;
		}
		this.put(key, map);
		return map;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		try {
			if (this.containsKey(key)) {
				return (T) super.get(key);
			}
			if (this.containsKey(key + "$json")) {
				return (T) (new JSONObject((String) super.get(key + "$json")));
			}
			if (this.containsKey(key + "$jsonarr")) {
				return (T) (new JSONArray((String) super.get(key + "$jsonarr")));
			}
		} catch (Exception e) {

		}
		return null;
	}

}
