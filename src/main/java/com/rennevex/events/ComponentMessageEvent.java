/*
 * Carries a component name, an event string and a Bundle of data together as one message object
 * with public fields.
 */
package com.rennevex.events;

import android.os.Bundle;

public class ComponentMessageEvent {

	public String componentName;
	public String event;
	public Bundle data;
	
	public ComponentMessageEvent(String componentName, String event, Bundle data) {
		super();
		this.componentName = componentName;
		this.event = event;
		this.data = data;
	}
}
