/*
 * Keeps tc objects in a tree. Each object registers with its parent when built, and parents find
 * children by handle through a map filled from the child list when needed. removeObject detaches
 * the object, removes its children depth-first, then tells its listeners.
 */
package com.braritro.powerpro.gateway.tc.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class TCObject {

	private static final Logger LOGGER = Logger.getLogger(TCObject.class.getName());

	private TCObject parentObject;
	/**
	 * Children whose handle string is null, such as plain u32 filters, never enter this map.
	 */
	private HashMap<String, TCObject> childsMap = new HashMap<String, TCObject>();
	private ArrayList<TCObject> childsList = new ArrayList<TCObject>();
	private ArrayList<TCObjectRemoveListener> listenersList = new ArrayList<TCObjectRemoveListener>();
	private String tcCommandLine;

	protected TCObject(TCObject parentObject){
		if (parentObject != null) {
			// Runs before the subclass constructor body, so the child's handle may not be final
			// yet; getChild reads handles only on lookup.
			parentObject.addChild(this);
		}
	}

	public String getTcCommandLine() {
		return tcCommandLine;
	}

	public void setTcCommandLine(String tcCommandLine) {
		this.tcCommandLine = tcCommandLine;
	}

	private void setParentObject(TCObject parentObject) {
		this.parentObject = parentObject;
	}

	public void addChild(TCObject child) {
		synchronized (childsList) {
			childsList.add(child);
			child.setParentObject(this);
		}
	}

	public void addRemoveListener(TCObjectRemoveListener listener) {
		listenersList.add(listener);
	}

	public abstract String generateTCParams();


	public abstract String generateTCRemoveParams();

	public TCObject getChild(String handle) {

		synchronized (childsList) {

			TCObject childObj = childsMap.get(handle);
			if (childObj != null) {
				return childObj;
			}

			// A rebuild happens only while some children are unmapped; with three children, one of
			// them with a null handle, the map holds two, so each miss rebuilds it.
			if (childsList.size() > childsMap.size()) {
				childsMap.clear();
				for (TCObject child : childsList) {
					String childHandle = child.getHandleAsString();
					if (childHandle != null) {
						childsMap.put(childHandle, child);
					}
				}
			}

			return childsMap.get(handle);

		}
	}

	public abstract String getHandleAsString();

	public TCObject getParentObject() {
		return this.parentObject;
	}

	public boolean isLeafObject() {
		return this.childsList.isEmpty();
	}

	public void removeChild(TCObject child) {
		synchronized (childsList) {
			childsMap.remove(child.getHandleAsString());
			childsList.remove(child);
		}
	}

	public void removeObject() {

		LOGGER.fine(String.format("removing object of type %1$s and handle %2$s", getClass().getSimpleName(), getHandleAsString()));
		if (parentObject != null) {
			parentObject.removeChild(this);
		}
		// A copy is iterated because each child's removeObject calls removeChild on this object,
		// changing childsList.
		for (TCObject child : new ArrayList<TCObject>(childsList)) {
			child.removeObject();
		}

		for (TCObjectRemoveListener listener : listenersList) {
			listener.objectRemoved(this);
		}
	}

}
