/*
 * Hands out 1-based queue handles and, for each handle, 1-based subhandles from process-wide lists
 * in which null marks a free entry and -1 a used one. The lowest free entry is reused first. A
 * false giveHandle flag on the current thread makes both request methods return -1.
 */
package com.braritro.powerpro.gateway.tc;

import java.util.ArrayList;
import java.util.HashMap;

public class TCQueueHandleUtil {

	private static ArrayList<Integer> handleList = new ArrayList<Integer>();
	private static HashMap<Integer, ArrayList<Integer>> subHandles = new HashMap<Integer, ArrayList<Integer>>();

	/**
	 * Unset or true allows allocation.
	 */
	public static ThreadLocal<Boolean> giveHandle = new ThreadLocal<Boolean>();

	public static void releaseHandle(int handle) {
		synchronized (handleList) {
			// Handles beyond the list are ignored.
			if (handleList.size() >= handle) {
				handleList.set(handle - 1, null);
			}
		}
	}

	public static void releaseSubHandle(int handle, int subhandle) {
		synchronized (subHandles) {
			ArrayList<Integer> subHandleList = subHandles.get(handle);
			if (subHandleList == null) {
				return;
			}
			if (subHandleList.size() >= subhandle) {
				subHandleList.set(subhandle - 1, null);
			}
			// The subhandle list is dropped once none of its entries is in use.
			if (subHandleList.indexOf(-1) < 0) {
				subHandles.remove(handle);
			}
		}
	}

	public static int requestHandle() {
		if (giveHandle.get() != null && !giveHandle.get()) {
			return -1;
		}
		int idx = -1;
		synchronized (handleList) {
			idx = handleList.indexOf(null);
			if (idx < 0) {
				idx = handleList.size();
				handleList.add(-1);
			} else {
				handleList.set(idx, -1);
			}
		}
		return idx + 1;
	}

	public static int requestSubhandle(int handle) {
		if (giveHandle.get() != null && !giveHandle.get()) {
			return -1;
		}
		int idx = -1;
		synchronized (subHandles) {
			ArrayList<Integer> subHandleList = null;
			while (true) {
				subHandleList = subHandles.get(handle);
				if (subHandleList != null) {
					break;
				}
				// The first subhandle requested for a handle creates its list.
				subHandles.put(handle, new ArrayList<Integer>());
			}
			idx = subHandleList.indexOf(null);
			if (idx < 0) {
				idx = subHandleList.size();
				subHandleList.add(-1);
			} else {
				subHandleList.set(idx, -1);
			}

			return idx + 1;
		}
	}
}
