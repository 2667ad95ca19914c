/*
 * Event that adds nothing to EventObject; it carries only its source object.
 */
package com.braritro.framework.client.base;

import java.util.EventObject;

public class ObjectChangedEvent extends EventObject {
	public ObjectChangedEvent(Object source) {
		super(source);
	}
}
