/*
 * Wraps a cached value together with its expiry policy and the time it was last used, which
 * isExpired compares against an age limit in minutes. The one-argument constructor gives a
 * 1440-minute limit that counts from the last read, since getValue refreshes the timestamp under
 * that policy.
 */
package com.braritro.framework.client.cache;

public class CacheValue<T> {
	
	
	public static final int CACHE_PERMANENT = 0;
	
	public static final int CACHE_REMOVE_AFTER_N_MINUTES = 1;
	
	public static final int CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED = 2;
	
	int policy;
	
	int policyParam;
	
	protected T value;
	
	protected long lastUsed;
	
	public CacheValue(T value, int policy, int policyParam) {
		this.value = value;
		lastUsed = System.currentTimeMillis();
		this.policy = policy;
		this.policyParam = policyParam;
	}

	public CacheValue(T value) {
		this.value = value;
		lastUsed = System.currentTimeMillis();
		this.policy = CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED;
		this.policyParam = 24 * 60;
	}

	public boolean isNull() {
		return value == null;
	}

	public T getValue() {
		if (policy == CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED) {
			lastUsed = System.currentTimeMillis();
		}
		return value;
	}
	
	/**
	 * @param timeOut timeout in minutes
	 */
	public boolean isExpired(long timeOut) {
		long currentTime = System.currentTimeMillis();
		switch (policy) {
			case CACHE_REMOVE_AFTER_N_MINUTES :
			case CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED :
		        long millis = currentTime - lastUsed;
		        // Elapsed time is cut to whole minutes: 119 seconds counts as 1, so an entry
		        // expires only once more than timeOut full minutes have passed.
		        millis = millis / (60 * 1000);
		        if (millis > timeOut) {
		        	return true;
		        }
		        break;
			case CACHE_PERMANENT :
			default :
				break;
		} //switch
		return false;
	} //isExpired

	public boolean isExpired() {
		return isExpired(policyParam);
	}
	
	public long getLastUsed() {
		return lastUsed;
	}

}
