package com.rennevex.components;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.FlowActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * represents a Component UI functionality
 */
@SuppressLint("DefaultLocale")
public abstract class BaseComponentElement {

	private static final Logger log = Logger.getLogger(BaseComponentElement.class);

	/**
	 * master request code counter, generate unique request code for the
	 * component. keep original request code in {@link #componentRequestCode}.
	 */
	private static int reqCodeCounter = 1000;

	/**
	 * parsed component attributes, parsed on component construction and again
	 * on every view request or component change when caching is not allowed.
	 * 
	 * @see #getParsedAttributes()
	 */
	private final StringObjectMap parsedAttributes = new StringObjectMap();
	/**
	 * the base activity
	 */
	protected final BaseActivity context;
	/**
	 * the component data, from business logic perspective
	 */
	protected final ComponentModel component;
	/**
	 * the pipeline which this component is bound with
	 */
	protected final Pipeline pipeline;
	/**
	 * initialized with the activity's current {@link ViewElement} on
	 * construction, may be replaced through {@link #setViewElement(ViewElement)}
	 */
	private ViewElement viewElement;

	private View cachedView;

	private boolean isDestroyed = true;

	/**
	 * the view utils helper class
	 * 
	 * @see ViewUtils
	 */
	protected ViewUtils getViewUtils() {
		return context.getViewUtils();
	}

	protected boolean getCacheAllowed() {
		return cacheAllowed;
	}

	/**
	 * map containing activity request code as a key and the original request
	 * code as a value
	 */
	private final SparseIntArray componentRequestCode = new SparseIntArray();

	/**
	 * read from the "cacheable" attribute on construction. when false, the
	 * attributes are recalculated on every view request and component change
	 */
	private boolean cacheAllowed = true;

	/**
	 * Clears and refills parsedAttributes from the component model, then replaces the translatable
	 * keys with their pipeline-parsed values. A key that parses to null keeps its raw value.
	 */
	private void recalculateAttributes() {
		// parse regular attributes
		parsedAttributes.clear();
		// A null component leaves the map empty, so every attribute getter returns its default or
		// null.
		if (component != null) {
			parsedAttributes.addAll(component.getAttributes());

			// traverse translatable values and parse defined values in
			// parameters
			String[] translateAttributes = getAttributesForTranslation();
			for (String key : translateAttributes) {
				Object o = parsedAttributes.get(key);
				if (o instanceof String) {
					String value = o.toString();
					String parsedValue = parseAttributeValue(value);
					if (parsedValue != null) {
						parsedAttributes.put(key, parsedValue);
					}
				} else if (o instanceof JSONObject) {
					JSONObject jo = (JSONObject) o;

					Iterator<?> keys = jo.keys();
					while (keys.hasNext()) {
						String joKey = (String) keys.next();
						Object joObj = jo.opt(joKey);
						if (joObj instanceof String) {
							String value = joObj.toString();
							String parsedValue = parseAttributeValue(value);
							if (parsedValue != null) {
								try {
									jo.put(joKey, parsedValue);
								} catch (Exception e) {
									log.e("failed to set parse value to attribute " + key + "." + joKey, e);
								}
							}
						}
					}

					// The same JSONObject instance is stored again after its values were replaced
					// in place.
					parsedAttributes.put(key, jo);
				}
			}
		}
	}

	/**
	 * @see ComponentModel#getBinding()
	 */
	public String getBindingOut() {
		return component.getBinding().get("out");
	}

	public String getBindingIn() {
		return component.getBinding().get("in");

	}

	/**
	 * replaces the view element this component belongs to
	 * 
	 * @param viewElement
	 */
	public void setViewElement(ViewElement viewElement) {
		this.viewElement = viewElement;
	}

	public ViewElement getViewElement() {
		return this.viewElement;
	}

	/**
	 * @return this component inflator extracted from activity
	 */
	public LayoutInflater getLayoutInflater() {
		return context.getLayoutInflater();
	}

	/**
	 * @return this component resources extracted from activity
	 */
	public Resources getResources() {
		return context.getResources();
	}

	/**
	 * inform activity data changed, rebuild the component according to the new
	 * data.
	 */
	protected void fireComponentChanged() {
		Intent broadcastIntent = new Intent("component_changed");
		context.sendLocalBroadcast(broadcastIntent);
	}

	/**
	 * Marks this component in the pipeline under the validation key and broadcasts a change before
	 * reading the view element's validity. The result reflects the state after that broadcast.
	 */
	protected boolean validateViewElement() {
		String pipelineKey = ValidationComponentElementDecorator.getPipelineKey(this);
		pipeline.putInternal(pipelineKey, true);
		fireComponentChanged();
		ViewElement ve = getViewElement();
		return ve.isValid();
	}

	/**
	 * inform activity that a component event is fired for further processing.
	 * shows a connection error instead when the network is not available.
	 * 
	 * @param component
	 * @param event
	 * @param data
	 */
	protected void fireComponentEvent(ComponentModel component, String event, Bundle data) {
		// The event name is pipeline-parsed, and a null data bundle becomes an empty Bundle, so
		// receivers always get a non-null "event_data". With no network the intent goes to
		// showConnectionError instead of being broadcast.
		String eventName = parseAttributeValue(event);
		Bundle eventData;

		if (data == null) {
			eventData = new Bundle();
		} else {
			eventData = data;
		}

		final Intent intent = new Intent("component_event");
		intent.putExtra("event_component_name", component.getName());
		intent.putExtra("event_name", eventName);
		intent.putExtra("event_data", eventData);

		if (Utils.isNetworkAvailable(context)) {
			context.sendLocalBroadcast(intent);
		} else {
			context.showConnectionError(intent, false);
		}
	}

	/**
	 * indicates if component implementation is valid
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * Attributes are parsed before "cacheable" is read, because getComponentAttribute reads from
	 * parsedAttributes. The context must be a FlowActivity, or the cast on the next lines throws
	 * ClassCastException.
	 */
	public BaseComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		this.context = context;
		this.component = component;
		this.pipeline = pipeline;

		recalculateAttributes();

		cacheAllowed = getComponentAttribute("cacheable", true);
		viewElement = ((FlowActivity) context).getCurrentViewElement();
		
		
        // Both values are recorded in Crashlytics so crash reports carry the component JSON and
        // the pipeline state. This dereferences the component and the pipeline, so neither may be
        // null.
        Crashlytics.setString("json_coponent", getComponent().getJson().toString());
        Crashlytics.setString("pipeline", pipeline.toJsonString());
    }

	/**
	 * when the component view created, check component attributes and update
	 * view accordingly
	 * 
	 * @return the component's view instance for reuse
	 */
	public final View getComponentView() {

		// The view is built on every call and stored in cachedView. Background and padding from
		// the attributes are applied only when overrideDefaults() is false and "visible" is absent
		// or true.
		cachedView = getView();
		// no need for further customization when override defaults is set to
		// true
		if (!overrideDefaults()) {
			// in case the view is hidden by some attribute, don't bother
			// configuring it
			Boolean visible = getBooleanComponentAttribute("visible");
			if ((visible == null) || visible) {
				StringObjectMap att = getParsedAttributes();

				// set background according to PaddingBackgroundAndSize
				// specification
				ViewUtils.setViewBackgroundColors(att, cachedView);

				// set padding, according to PaddingBackgroundAndSize
				// calculations as well
				getViewUtils().setPaddingFromAttributes(att, cachedView);
			}
		}
		return cachedView;
	}

	/**
	 * the component attributes with the translatable values already parsed.
	 * 
	 * @return the parsed attributes as string object map
	 */
	public StringObjectMap getParsedAttributes() {
		return parsedAttributes;
	}

	protected boolean overrideDefaults() {
		return false;
	}

	/**
	 * sub class should use this method instead of top class. the parsed
	 * attributes will be recalculated if not cacheable.
	 */
	protected final View getView() {
		// When caching is off, attributes are re-parsed before each build so the view sees the
		// current pipeline values.
		if (!getCacheAllowed()) {
			recalculateAttributes();
		}
		return getView(null);
	}

	/**
	 * sub class implementation should be either inflate view from layout or
	 * create it from scratch. don't set component's attributes colors and
	 * padding, the top class will do it.
	 * 
	 * @param root
	 */
	protected abstract View getView(ViewGroup root);

	/**
	 * get the cache view which can be null
	 */
	protected View getCachedView() {
		return cachedView;
	}

	/**
	 * will return component bindings if set
	 * 
	 * @param key
	 */
	protected String getBinding(String key) {
		return component.getBinding().get(key);
	}

	/**
	 * @return true if the "dependency" attribute does not exist or resolves to
	 *         true. false is returned if it is false or resolves to an empty or
	 *         "false" string.
	 */
	public boolean isDisplayable() {
		return !missingDependency(component.getAttribute("dependency", null));
	}

	/**
	 * Registers both local receivers; registration must match onDestroy's unregistering.
	 * isDestroyed starts true, so onDestroy before onCreate does nothing, and a second onDestroy
	 * is a no-op.
	 */
	public void onCreate() {
		log.v(component.getComponent() + ": created");
		IntentFilter iff = new IntentFilter("component_changed");
		context.registerLocalReceiver(componentChangedReceiver, iff);
		context.registerLocalReceiver(componentEventReceiver, new IntentFilter("component_event"));
		isDestroyed = false;
	}

	public void onDestroy() {

		if (!isDestroyed) {
			cachedView = null;
			context.unregisterLocalReceiver(componentChangedReceiver);
			context.unregisterLocalReceiver(componentEventReceiver);
			isDestroyed = true;
		}
	}

	/**
	 * The receivers hold the element only through a WeakReference, so a registration that is never
	 * removed does not keep the element alive.
	 */
	final BroadcastReceiver componentChangedReceiver = new ChangeReceiver(this);

	final BroadcastReceiver componentEventReceiver = new EventReceiver(this);

	protected void onComponentChanged() {
		if (!cacheAllowed) {
			recalculateAttributes();
		}
	}

	protected void onComponentEvent(String componentName, String event, Bundle data) {

	}

	public ComponentModel getComponent() {
		return component;
	}

	/**
	 * Maps the activity-wide request code back to the code this component passed in. A code not
	 * found here returns -1 and is ignored, so results for other components are dropped.
	 */
	public void onActivityResultFromActivity(int requestCode, int resultCode, Intent data) {
		// find original request code out of the keys of the component request
		// code map (using values is impossible!, when a few components had the
		// same request code). if no entry is found (no error will be thrown by
		// get method in such case) then ignore the request.
		int realReqCode = componentRequestCode.get(requestCode, -1);
		if (realReqCode != -1) {
			onActivityResult(realReqCode, resultCode, data);
		}
	}

	/**
	 * called with the original request code of a result started by this
	 * component.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * starts an activity for result on behalf of the component. the result is
	 * delivered to the component's onActivityResult implementation.
	 * 
	 * @param intent
	 * @param requestCode
	 */
	public void startActivityForResult(Intent intent, int requestCode) {

		// get counter as an attribute with counter increment for the new
		// request code
		int newReqCode = reqCodeCounter++;

		// map activity request code to original request code
		componentRequestCode.put(newReqCode, requestCode);

		// start the activity for result with this component as the result
		// receiver
		context.startActivityForResult(intent, newReqCode);
	}

	/**
	 * Falls back to the stub layout when the layout name derived from the class name has no
	 * resource, for example "layout_component_stub".
	 */
	protected int getLayoutResource() {

		String componentLayoutName = getResourceLayoutName();
		int res = context.getResources().getIdentifier(componentLayoutName, "layout",
				context.getPackageName());
		if (res == 0) {
			log.w("layout resource missing: " + componentLayoutName);
			res = R.layout.layout_component_stub;
		}
		return res;
	}

	/**
	 * The class name must end with "ComponentElement", or substring throws.
	 * "ButtonComponentElement" becomes "layout_component_button", and "ImageTextComponentElement"
	 * with variant "big" becomes "layout_component_image_text_big". A class named exactly
	 * "ComponentElement" leaves an empty base name, and charAt(0) then throws.
	 */
	private String getResourceLayoutName() {
		// suppose to create variant on the run so create string builder right
		// away
		StringBuilder sb = new StringBuilder();
		// extract the component layout according to the class name
		String componentClassName = getClass().getSimpleName();
		// omit the ComponentElement suffix
		String componentName = componentClassName.substring(0, componentClassName.length()
				- "ComponentElement".length());
		// name the layout
		sb.append("layout_component_");
		sb.append(componentName.charAt(0));
		for (int i = 1; i < componentName.length(); i++) {
			char ch = componentName.charAt(i);
			if (Character.isUpperCase(ch)) {
				sb.append('_');
			}
			sb.append(ch);
		}

		String layoutVariant = getLayoutVariant();
		if (layoutVariant != null) {
			sb.append('_').append(layoutVariant);
		}
		String componentLayoutName = sb.toString().toLowerCase(Locale.ENGLISH);
		return componentLayoutName;
	}

	/**
	 * Layout variation by alias. Return base name if null is returned.
	 */
	protected String getLayoutVariant() {
		return null;
	}

	/**
	 * extract layout direction to use, resolved from the component's view
	 * model. 0 is left to right, 1 is right to left.
	 * 
	 * @see ViewUtils#getLayoutDirection
	 */
	protected int getLayoutDirection() {
		return ViewUtils.getLayoutDirection(context, pipeline, component.getViewModel());
	}

	/**
	 * Default layout implementation which inflates the component element's
	 * layout and applies the component's layout direction to it.
	 * 
	 * @param <T>
	 */
	protected <T extends View> T inflateDefaultLayout() {
		// A direction of 0 gives LTR; any other value gives RTL.
		T v = ViewUtils.inflate(getLayoutInflater(), getLayoutResource());
		int direction = getLayoutDirection();
		if (direction == View.LAYOUT_DIRECTION_LTR) {
			v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		} else {
			v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		return v;
	}

	/**
	 * convenience method to extract component attributes. if key does not exist
	 * then null is returned.
	 * 
	 * @param <T>
	 * @param key
	 */
	@SuppressWarnings("unchecked")
	public <T> T getComponentAttribute(String key) {
		return (T) parsedAttributes.getAndCast(key, null);
	}

	/**
	 * convenience method to extract a String component attribute.
	 * 
	 * @param key
	 */
	public String getStringComponentAttribute(String key) {
		return parsedAttributes.getString(key);
	}

	/**
	 * convenience method to extract an Integer component attribute.
	 * 
	 * @param key
	 */
	public Integer getIntComponentAttribute(String key) {
		return getParsedAttributes().getInt(key);
	}

	/**
	 * convenience method to extract an Boolean component attribute.
	 * 
	 * @param key
	 */
	public Boolean getBooleanComponentAttribute(String key) {
		return getParsedAttributes().getBoolean(key);
	}

	/**
	 * convenience method to extract an boolean component attribute.
	 * 
	 * @param key
	 */
	public boolean getBooleanComponentAttribute(String key, boolean def) {
		Boolean b = getParsedAttributes().getBoolean(key);
		return b != null ? b : def;
	}

	public int getIntComponentAttribute(String key, int def) {
		Integer number = getParsedAttributes().getInt(key);
		return number != null ? number : def;
	}

	/**
	 * extract a component attribute. if key does not exist, then def will be
	 * returned.
	 * 
	 * @param <T>
	 * @param key
	 * @param def
	 */
	@SuppressWarnings("unchecked")
	public <T> T getComponentAttribute(String key, T def) {
		// "image_position" is mirrored in RTL: "left" becomes "right" and the reverse. Its value
		// must be a String, or the cast throws.
		T val = parsedAttributes.getAndCast(key, def);
		// reverse image position according to the layout direction
		if ("image_position".equals(key)) {
			String s = (String) val;
			if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				if ("left".equals(s)) {
					s = "right";
				} else if ("right".equals(s)) {
					s = "left";
				}
			}
			val = (T) s;
		}
		return val;
	}

	/**
	 * parse a String according to the component pipeline.
	 * 
	 * @param value
	 */
	public String parseAttributeValue(String value) {
		return Utils.parseAttributeValue(context.getApplicationContext(), value, pipeline);
	}

	/**
	 * attribute keys whose values are to be translated against the component
	 * pipeline
	 */
	private String[] getAttributesForTranslation() {
		// Keys whose values are pipeline-parsed; subclasses add more through
		// getTranslateAttributes().
		String[] standard = new String[] { "value",
				"text_color", "background",
				"gravity", "text",
				"click_action",
				"internal_padding", "visible",
				"premium"

		};
		String[] arr = getTranslateAttributes();
		if (arr != null) {
			standard = Utils.concatArrays(standard, arr);
		}
		return standard;
	}

	/**
	 * same as {@link #getAttributesForTranslation()} with some addition valid
	 * per component implementation
	 */
	protected String[] getTranslateAttributes() {
		return null;
	}

	public List<String> getPreloadImages() {
		return null;
	}

	/**
	 * use for debugging and logging
	 */
	@Override
	public String toString() {
		if (component == null) {
			return getClass().getSimpleName() + " [" + null + "]";
		} else {
			return getClass().getSimpleName() + " [" + component.getComponent() + "]";
		}
	}

	/**
	 * tests a @dependency value for a boolean value or a String value
	 * resembling false or empty String for purpose.
	 * 
	 * @param dependency
	 */
	protected boolean missingDependency(Object dependency) {
		boolean missingDependency = false;
		if (dependency != null) {
			if (dependency instanceof Boolean) {
				missingDependency = !((Boolean) dependency);
			} else if (dependency instanceof String) {
				String dependencyStr = (String) dependency;
				String v = parseAttributeValue(dependencyStr);
				// a parsed value of the string "false" is treated as a missing
				// dependency, so a variable that legitimately resolves to the
				// string "false" is treated the same way.
                missingDependency = (TextUtils.isEmpty(v) || "false".equals(v));
            }
		}

		return missingDependency;
	}

	public SparseIntArray getComponentRequestCode() {
		return componentRequestCode;
	}

	/**
	 * restore view state
	 * 
	 * @param outState
	 */
	public void onRestoreInstanceState(Bundle outState) {
		// restore component request codes
		ArrayList<Integer> keys = outState.getIntegerArrayList(getStateKey("req_code_keys"));
		ArrayList<Integer> values = outState
				.getIntegerArrayList(getStateKey("req_code_values"));

		// Restores only when both lists exist, are not empty and have equal lengths. Otherwise
		// saved codes are dropped and their results are later ignored.
		if (keys != null && values != null && !keys.isEmpty() && (keys.size() == values.size())) {
			for (int i = 0; i < keys.size(); i++) {
				componentRequestCode.put(keys.get(i), values.get(i));
			}
		}
	}

	/**
	 * save view state
	 * 
	 * @param savedInstanceState
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (componentRequestCode.size() > 0) {
			ArrayList<Integer> keys = new ArrayList<Integer>(componentRequestCode.size());
			ArrayList<Integer> values = new ArrayList<Integer>(componentRequestCode.size());
			for (int i = 0; i < componentRequestCode.size(); i++) {
				int key = componentRequestCode.keyAt(i);
				int value = componentRequestCode.get(key);
				keys.add(key);
				values.add(value);
			}
			savedInstanceState.putIntegerArrayList(getStateKey("req_code_keys"), keys);
			savedInstanceState.putIntegerArrayList(getStateKey("req_code_values"), values);
		}
	}

	/**
	 * Keys are scoped by component name, so two components with the same name would overwrite each
	 * other's saved state.
	 */
	protected String getStateKey(String key) {
		StringBuilder sb = new StringBuilder();
		sb.append("state_component_").append(component.getName()).append("_").append(key);
		return sb.toString();
	}

	protected void reportComponentAnalytics(String eventName, String eventAttr) {
		// Extract click action analitics event
		String clickActionEvent = getComponentAttribute(eventName);
		JSONObject clickActionAnalytics = getComponentAttribute(eventAttr);
		reportAnalyticsHelper(clickActionEvent, clickActionAnalytics);
	}

	/**
	 * Nothing is reported when the event name is empty. The view-model fields are put last, so on
	 * a duplicate key they override the component's values.
	 */
	protected void reportAnalyticsHelper(String clickActionEvent, JSONObject clickActionAnalytics) {
		if (!TextUtils.isEmpty(clickActionEvent)) {
			// Extract view model analytic attributes
			JSONObject viewAnalyticAttr = getViewElement().getViewModel().getAnalyticFields();
			JSONObject parsedViewAttr = Utils.getParsedAttributes(context, viewAnalyticAttr, pipeline);

			JSONObject parsedComponentAttributes = Utils.getParsedAttributes(context, clickActionAnalytics, pipeline);
			// Parse attributes and extract values
			Map<String, String> vmAttributes = JsonUtils.objectToArrayMap(parsedViewAttr);
			Map<String, String> componentAttributes = JsonUtils.objectToArrayMap(parsedComponentAttributes);

			// Merge to Map ,b ecause that is the data type scheme for Analytics
			// report
			ArrayMap<String, String> mergeAttributes = new ArrayMap<>();
			mergeAttributes.putAll(componentAttributes);
			mergeAttributes.putAll(vmAttributes);

			context.getAnalytics().simpleReport(clickActionEvent, mergeAttributes);
		}
	}

	private static class ChangeReceiver extends BroadcastReceiver {
		WeakReference<BaseComponentElement> bceWeakRef;

		public ChangeReceiver(BaseComponentElement bce) {
			bceWeakRef = new WeakReference<BaseComponentElement>(bce);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (bceWeakRef.get() != null) {
				bceWeakRef.get().onComponentChanged();
			}
		}
	}

	private static class EventReceiver extends BroadcastReceiver {
		WeakReference<BaseComponentElement> bceWeakRef;

		public EventReceiver(BaseComponentElement bce) {
			bceWeakRef = new WeakReference<BaseComponentElement>(bce);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String componentName = intent.getStringExtra("event_component_name");
			String name = intent.getStringExtra("event_name");
			Bundle data = intent.getBundleExtra("event_data");
			if (bceWeakRef.get() != null) {
				bceWeakRef.get().onComponentEvent(componentName, name, data);
			}
		}

	}

}
