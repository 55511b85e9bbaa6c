/*
 * Holds one component of a view: its component type string, a binding map and click actions,
 * layered on the name, attributes and actions that BaseNAAModel parses. It also keeps a link back
 * to the owning ViewModel.
 */
package com.rennevex.model;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NA - name (user defined) AA - action/attribute
 *
 */
public class ComponentModel extends BaseNAAModel {
	private static final long serialVersionUID = 1L;
	
	private ViewModel viewModel;
	private String component;
	
	/**
	 * binding and clickActions are filled only by the two-argument constructor and are not rebuilt
	 * by parse, so they stay empty after the no-arg constructor.
	 */
	private StringStringMap binding = new StringStringMap();
	private LinkedList<String> clickActions = new LinkedList<>();

	public ComponentModel() {
		super();
	}

	/**
	 * jsonObject must be non-null: parse tolerates null, but component, binding and click are then
	 * read straight from the passed object.
	 */
	public ComponentModel(ViewModel viewModel, JSONObject jsonObject) {
		super();
		parse(jsonObject);

		this.viewModel = viewModel;
		this.component = jsonObject.optString("component");

		JSONObject binding = jsonObject.optJSONObject("binding");
		if (binding != null)
			this.binding.addAll(binding);
		
		JSONObject actions = jsonObject.optJSONObject("actions");
		if (actions != null) {
			// Only the click key of actions is read here; BaseNAAModel.parse collects begin and
			// end.
			JSONArray click = actions.optJSONArray("click");
			if (click != null) {
				for (int i = 0; i < click.length(); i++) {
					clickActions.add(click.optString(i));
				}
			}
		}
	}

	/**
	 * Goes through getAttributes(), so a deserialized model or one made with the no-arg constructor
	 * rebuilds its attributes from the raw JSON first.
	 */
	public <T> T getAttribute(String key, T def) {
		return getAttributes().getAndCast(key, def);
	}

	public boolean hasAttribute(String key) {
		return getAttributes().containsKey(key);
	}

	public String getComponent() {
		return component;
	}
	
	public StringStringMap getBinding() {
		return binding;
	}

	public LinkedList<String> getClickActions() {
		return clickActions;
	}

	@Override
	public String toString() {
		return "TaskViewComponentModel [component=" + component + ", name=" + name + ", attributes=" + attributes + ", binding=" + binding + "]";
	}

	public ViewModel getViewModel() {
		return viewModel;
	}

}
