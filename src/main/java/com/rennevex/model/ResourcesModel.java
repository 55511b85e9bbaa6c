/*
 * Reads the resources section of a server response: the specific JSON object, the general
 * resources_version number and a list of host strings. getSpecific looks up values inside the
 * specific object through a JsonUtils path and logs paths that resolve to null.
 */
package com.rennevex.model;

import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourcesModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ResourcesModel.class);

	/**
	 * Starts as an empty object, so getSpecific still works when the response lacks resources or
	 * specific.
	 */
	public JSONObject specific = new JSONObject();
	public int generalVersion = 0;

	private ArrayList<String> rennevexHosts = new ArrayList<String>();

	public ResourcesModel(JSONObject jsonObject) {
		parse(jsonObject);
	}

	protected void parse(JSONObject jsonObject) {
		super.parse(jsonObject);

		JSONObject resources = this.jsonObject.optJSONObject("resources");
		if (resources != null) {
			JSONObject specific = resources.optJSONObject("specific");
			if (specific != null) {
				this.specific = specific;
			}

			JSONObject general = resources.optJSONObject("general");
			if (general != null) {
				// A missing or non-numeric version reads as 0.
				this.generalVersion = general.optInt("resources_version", 0);
			}

			JSONArray hosts = resources.optJSONArray("rennevex_hosts");
			if (hosts != null)
				for (int i = 0; i < hosts.length(); i++) {
					// Hosts are appended, so the list holds every entry of rennevex_hosts in array
					// order.
					rennevexHosts.add(hosts.optString(i));
				}
		} else
			log.e("Failed to find resources in server response");
	}

	@Override
	public String toString() {
		return "ResourcesModel [generalVersion=" + generalVersion + "]";
	}

	@SuppressWarnings("unchecked")
	public <T> T getSpecific(String path) {
		if (this.specific == null) {
			log.e("ResourceModel no resources loaded");
			return null;
		}

		T value = (T) JsonUtils.getValueFromJsonObject(this.specific, path);

		if (value == null) {
			log.e("ResourcesModel resource path not found: " + path);
		}
		
		return value;
	}
	
	public ArrayList<String> getRennevexHosts() {
		// A copy is returned, so callers cannot change the stored host list.
		return new ArrayList<>(rennevexHosts);
	}

}
