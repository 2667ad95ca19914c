/*
 * Callback that tells, for one key and its cached object, whether the object meets the caller's
 * condition.
 */
package com.braritro.framework.client.cache;

/**
 * Interface that has to be implemented by user to provide objects from cache
 * that satisfies some condition
 * 
 * @param <T>
 *            type of resulting object
 */
public interface ObjectFinderCriterion<T, K> {
	public boolean acceptObject(K key, T object) throws Exception;

}
