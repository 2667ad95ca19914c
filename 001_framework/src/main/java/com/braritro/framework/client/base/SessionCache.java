package com.braritro.framework.client.base;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-session cache keyed by PK. min is 0 for permanent entries, or a number of minutes.
 */
public interface SessionCache {
	/**
	 * @param keyPK the PK of the value object
	 * @param returnValue the value to cache
	 * @param min 0 = permanent or > 0 = the number of minutes
	 */
	void putCacheValue(Object keyPK, Object returnValue, int cachePolicy, int min);

	/**
	 * @param keyPK the PK of the value object
	 */
	public <K, V> V getCacheValue(K keyPK);

	<E> HashSet<E> getCacheKeysByType(Class<E> beanType);
    
    /**
	 * @param keyPK the PK of the value object
	 */
	void removeCacheValue(Object keyPK);

	/**
	 * Returns every cached key. getCacheKeysByType narrows the keys by class.
	 */
	public <E> Set<E> getCacheKeys();


}
