/*
 * Callback that TCObject.removeObject calls for each registered listener after the object's
 * children are removed.
 */
package com.braritro.powerpro.gateway.tc.model;

public interface TCObjectRemoveListener {

	public void objectRemoved(TCObject object);

}
