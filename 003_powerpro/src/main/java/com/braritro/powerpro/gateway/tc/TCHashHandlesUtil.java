/*
 * Allocates filter hash table numbers 1 to 256, one per combination of network, direction and
 * queue handle, from a process-wide slot array. Asking again for the same combination returns the
 * same number. Releasing a number frees its slot and forgets every combination mapped to it. When
 * the current thread's giveHandle flag is false, requesting returns -1 and releasing does nothing.
 */
package com.braritro.powerpro.gateway.tc;

import com.braritro.powerpro.iptables.IPNetwork;

import java.util.ArrayList;
import java.util.HashMap;

public class TCHashHandlesUtil {

	/**
	 * Adds direction and queue handle to the network's own equality, so the same network in two
	 * directions gets two numbers.
	 */
	static class HashKey extends IPNetwork {
		private static final long serialVersionUID = 1L;

		private int direction;
		private int qHandle;

		public HashKey(IPNetwork interval, int direction, int qHandle) {
			super(interval);
			this.direction = direction;
			this.qHandle = qHandle;
		}

		@Override
		public boolean equals(Object obj) {
			if (super.equals(obj)) {
				HashKey other = (HashKey) obj;
				if (other.direction == this.direction && other.qHandle == this.qHandle) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return qHandle * 17 + direction * 17 + super.hashCode();
		}
	}

	private static HashMap<HashKey, Integer> filterHashTableMap = new HashMap<HashKey, Integer>();
	private static Integer[] hashArray = new Integer[256];

	public static Integer getHashList(IPNetwork network, int direction, int qHandle) {
		HashKey key = new HashKey(network, direction, qHandle);
		return filterHashTableMap.get(key);
	}

	public static void releaseHashList(Integer handle) {
		if (TCQueueHandleUtil.giveHandle.get() != null && !TCQueueHandleUtil.giveHandle.get()) {
			return;
		}
		synchronized (filterHashTableMap) {
			for (HashKey key : new ArrayList<HashKey>(filterHashTableMap.keySet())) {
				if (filterHashTableMap.get(key).equals(handle)) {
					filterHashTableMap.remove(key);
				}
			}

			// Number n lives in slot n-1.
			hashArray[handle - 1] = null;
		}
	}

	public static Integer requestHashList(IPNetwork network, int direction, int qHandle)
			throws TCException {
		if (TCQueueHandleUtil.giveHandle.get() != null && !TCQueueHandleUtil.giveHandle.get()) {
			return -1;
		}
		HashKey key = new HashKey(network, direction, qHandle);
		Integer hash = null;
		synchronized (filterHashTableMap) {
			hash = filterHashTableMap.get(key);
			if (hash == null) {
				int newHash;
				// The lowest free slot wins: with 1 and 2 in use and 3 released, the next new key
				// gets 3; slot k holds number k+1.
				for (newHash = 0; newHash < hashArray.length && hashArray[newHash] != null; newHash++) {
				}
				if (newHash == hashArray.length) {
					throw new TCException("Filter hash tables are exhaused!");
				}
				hashArray[newHash] = newHash + 1;
				hash = newHash + 1;
				filterHashTableMap.put(key, hash);
			}
		}
		return hash;
	}

}
