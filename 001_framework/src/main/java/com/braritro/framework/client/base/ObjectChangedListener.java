/*
 * Listener with a single callback that receives an ObjectChangedEvent.
 */
package com.braritro.framework.client.base;

import java.util.EventListener;

public interface ObjectChangedListener extends EventListener {
	public void objectChanged(ObjectChangedEvent inEvent);
}
