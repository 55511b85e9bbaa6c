/*
 * Wraps one view model of a flow. The constructor starts the begin actions. Each getView call
 * builds a fresh layout, inside a ScrollView unless effect is noscroll, creating elements by
 * reflection from component names, wrapping non-style ones in decorators and recursing into style
 * containers. Built elements, nested ones included, are kept in one flat list, and the visibility,
 * scrolling, validation, lifecycle and state methods act on that list only. Begin and end actions
 * run on the server and report back through local broadcasts; initialized turns true once the
 * begin actions finish, or at once when there are none.
 */
package com.rennevex.components;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.ViewModel;
import com.rennevex.serverprotocol.ActionAsyncTask;
import com.rennevex.serverprotocol.GenericResponseHandler;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One view of a flow: runs the view's begin and end actions and builds the component elements of
 * its view model. Style containers (card_style, horizontal_style) hold the components listed in
 * their own "components" array.
 */
public class ViewElement {

	private static final Logger log = Logger.getLogger(ViewElement.class);

	private final BaseActivity context;
	private final Pipeline pipeline;
	private final ViewModel viewModel;
	private final boolean scrollable;

	/**
	 * the displayed elements of the current build, outermost decorator of each component
	 */
	private final List<BaseComponentElement> components = new ArrayList<>();
	/**
	 * Visibility asked for before the elements exist, keyed by component name; getView applies it
	 * after building and then empties it.
	 */
	private final Map<String, Boolean> deferredVisibility = new HashMap<>();
	private boolean initialized;
	private boolean backEnabled = true;

	/**
	 * positionInFlow and viewsCount are not needed here: the view model knows its index and flow.
	 */
	public ViewElement(BaseActivity context, Pipeline pipeline, ViewModel viewModel, int positionInFlow, int viewsCount) {
		this.context = context;
		this.pipeline = pipeline;
		this.viewModel = viewModel;
		this.scrollable = !"noscroll".equals(viewModel.getAttributes().getString("effect"));
		// Begin actions are started at construction, so initialized may still be false when
		// getView first runs.
		doBeginActions();
	}

	/**
	 * builds the component elements again and returns the view holding them
	 */
	public View getView() {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		View root = container;
		if (scrollable) {
			ScrollView scrollView = new ScrollView(context);
			scrollView.addView(container);
			root = scrollView;
		}

		addComponents(viewModel.getComponents(), container);

		// This runs after addComponents so that a deferred value overrides a "visible": false
		// attribute, and it reaches nested style children too, since they sit in the same list.
		for (BaseComponentElement e : components) {
			Boolean visible = deferredVisibility.get(e.getComponent().getName());
			if (visible != null) {
				setVisible(e, visible);
			}
		}
		deferredVisibility.clear();
		// the built components update once all exist; buttons stay disabled until this change
		context.sendLocalBroadcast(new Intent("component_changed"));
		return root;
	}

	private void addComponents(List<ComponentModel> models, ViewGroup container) {
		for (ComponentModel model : models) {
			BaseComponentElement e = createElement(model);
			boolean style = e instanceof StyleComponentElement;
			// Style containers stay undecorated; other elements are wrapped, and the outermost
			// wrapper is what gets stored and asked for its view.
			if (!style) {
				e = decorate(e);
			}
			e.setViewElement(this);
			// Elements that aren't displayable, or that give no view, are dropped before onCreate,
			// so they never get lifecycle, validation or visibility calls.
			if (!e.isDisplayable()) {
				continue;
			}
			// a style container adds itself to the container and returns the group for its children
			View v = style ? e.getView(container) : e.getComponentView();
			if (v == null) {
				continue;
			}
			e.onCreate();
			components.add(e);
			// Boolean.FALSE.equals treats an absent attribute as visible; only an explicit false
			// hides the element.
			if (Boolean.FALSE.equals(e.getBooleanComponentAttribute("visible"))) {
				setVisible(e, false);
			}
			if (style) {
				// Children come from the style's own JSON and go into the group that the style
				// returned, not into the outer container.
				addComponents(getChildren(model), (ViewGroup) v);
			} else {
				container.addView(v);
			}
		}
	}

	/**
	 * Entries of the array that aren't JSON objects are skipped; a missing array gives an empty
	 * list.
	 */
	private List<ComponentModel> getChildren(ComponentModel model) {
		List<ComponentModel> children = new LinkedList<>();
		JSONArray array = model.getJson().optJSONArray("components");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					children.add(new ComponentModel(viewModel, json));
				}
			}
		}
		return children;
	}

	/**
	 * "text_input" gives TextInputComponentElement, the reverse of the layout name rule; an unknown
	 * name gives a StubComponentElement.
	 */
	private BaseComponentElement createElement(ComponentModel model) {
		// The component name is split on underscores and each part is capitalised, e.g.
		// "card_style" gives com.rennevex.components.CardStyleComponentElement; empty parts from
		// doubled underscores are skipped.
		StringBuilder sb = new StringBuilder("com.rennevex.components.");
		for (String part : model.getComponent().split("_")) {
			if (!part.isEmpty()) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		sb.append("ComponentElement");
		try {
			return (BaseComponentElement) Class.forName(sb.toString())
					.getConstructor(BaseActivity.class, ComponentModel.class, Pipeline.class)
					.newInstance(context, model, pipeline);
		} catch (InvocationTargetException e) {
			// InvocationTargetException is caught before its supertype
			// ReflectiveOperationException, so an exception thrown inside an existing element's
			// constructor is rethrown with its cause instead of being mistaken for an unknown
			// component.
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			log.w("unknown component: " + model.getComponent());
			return new StubComponentElement(context, model, pipeline);
		}
	}

	/**
	 * Wrappers nest in a fixed order, validation innermost and shimmer outermost, and each
	 * attribute is read through the element built so far. Helper accepts any non-null value;
	 * overlay and shimmer accept only a JSON object.
	 */
	private BaseComponentElement decorate(BaseComponentElement e) {
		if (e instanceof ValidationComponentElementDecorator.Validable) {
			e = new ValidationComponentElementDecorator(e);
		}
		Object helper = e.getComponentAttribute("helper");
		if (helper != null) {
			e = new HelperComponentElement(e, context, e.getComponent(), pipeline, helper);
		}
		Object overlay = e.getComponentAttribute("overlay");
		if (overlay instanceof JSONObject) {
			e = new OverlayComponentElementDecorator(e, (JSONObject) overlay);
		}
		Object shimmer = e.getComponentAttribute("shimmer");
		if (shimmer instanceof JSONObject) {
			e = new ShimmerComponentElementDecorator(e, (JSONObject) shimmer);
		}
		return e;
	}

	private static View getElementView(BaseComponentElement e) {
		// A style container is shown and hidden through its root view; other elements use their
		// cached view.
		return e instanceof StyleComponentElement ? ((StyleComponentElement) e).getRootView() : e.getCachedView();
	}

	private static void setVisible(BaseComponentElement e, boolean visible) {
		getElementView(e).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Acts at once, and only on elements of the current build; names with no matching element are
	 * ignored.
	 */
	public void changeVisibility(boolean visible, Set<String> componentNames) {
		for (BaseComponentElement e : components) {
			if (componentNames.contains(e.getComponent().getName())) {
				setVisible(e, visible);
			}
		}
	}

	/**
	 * applied once all component views of the current build exist
	 */
	public void changeVisibilityDeferred(boolean visible, Set<String> componentNames) {
		for (String name : componentNames) {
			deferredVisibility.put(name, visible);
		}
	}

	public void scrollTo(String componentName) {
		for (BaseComponentElement e : components) {
			if (componentName.equals(e.getComponent().getName())) {
				View v = getElementView(e);
				// The rectangle is in the view's own coordinates and covers the whole view, so
				// parents such as the ScrollView bring it into sight; only the first element with
				// that name is used.
				v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), false);
				return;
			}
		}
	}

	/**
	 * every displayed element is asked, so each one updates its error indication
	 */
	public boolean isValid() {
		boolean valid = true;
		for (BaseComponentElement e : components) {
			valid &= e.isValid();
		}
		return valid;
	}

	/**
	 * Destroys the elements and empties the list, so later visibility, validation and state calls
	 * find nothing until getView builds again.
	 */
	public void onEnd() {
		for (BaseComponentElement e : components) {
			e.onDestroy();
		}
		components.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		for (BaseComponentElement e : components) {
			e.onSaveInstanceState(outState);
		}
	}

	public void onRestoreInstanceState(Bundle state) {
		for (BaseComponentElement e : components) {
			e.onRestoreInstanceState(state);
		}
	}

	private void doBeginActions() {
		// With no begin actions the view counts as initialized at once, and no task runs.
		initialized = viewModel.getBeginActions().isEmpty();
		if (!initialized) {
			doActions(viewModel.getBeginActions(), "view_begin_actions_done");
		}
	}

	/**
	 * Unlike begin actions, end actions always go through doActions; an empty list still yields
	 * the done broadcast via onSuccess(null).
	 */
	public void doEndActions() {
		doActions(viewModel.getEndActions(), "view_end_actions_done");
	}

	/**
	 * runs the actions on the server and reports the result with a "view_action_event" broadcast
	 */
	private void doActions(final List<String> actions, final String eventName) {
		ActionAsyncTask.create(context, getFlowName(), viewModel.getName(), pipeline, new GenericResponseHandler(context) {
			@Override
			public void onSuccess(JSONObject response) {
				sendViewEvent(eventName, 1, response == null ? null : response.optJSONObject("message"), actions);
			}

			/**
			 * FlowActivity shows the message carried by the broadcast; without one the default
			 * error is shown here.
			 */
			@Override
			public void onFail(int status, JSONObject message) {
				if (message == null) {
					super.onFail(status, null);
				}
				sendViewEvent(eventName, 0, message, actions);
			}
		}, actions);
	}

	private void sendViewEvent(String eventName, int status, JSONObject message, List<String> actions) {
		// Begin actions count as done on failure too, since both callbacks arrive here.
		if ("view_begin_actions_done".equals(eventName)) {
			initialized = true;
		}
		Intent intent = new Intent("view_action_event");
		intent.putExtra("event_name", eventName);
		intent.putExtra("extra_status", status);
		if (message != null) {
			intent.putExtra("extra_message", message.toString());
		}
		// Actions travel joined by commas, e.g. [a, b] becomes "a,b".
		intent.putExtra("extra_actions", TextUtils.join(",", actions));
		intent.putExtra("extra_flow_name", getFlowName());
		context.sendLocalBroadcast(intent);
	}

	private String getFlowName() {
		return viewModel.getFlowModel().getName();
	}

	public List<BaseComponentElement> getComponents() {
		return components;
	}

	public ViewModel getViewModel() {
		return viewModel;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * the view is shown again: its begin actions run again
	 */
	public void resetInitialized() {
		doBeginActions();
	}

	public boolean isBackEnabled() {
		return backEnabled;
	}

	public void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}

	/**
	 * Looks only at top-level components, not at those nested in style containers.
	 */
	public boolean hasNavButtons() {
		for (ComponentModel model : viewModel.getComponents()) {
			if ("nav_buttons".equals(model.getComponent())) {
				return true;
			}
		}
		return false;
	}

	public boolean isComponentContainerScrollable() {
		return scrollable;
	}
}
