/*
 * Base for criteria that need an extra object, kept in the protected helper field for subclasses.
 */
package com.braritro.framework.client.cache;

public abstract class ObjectFinderCriterionAdapter<T, K> implements ObjectFinderCriterion<T, K> {
	protected Object helper;
	
	public void setHelperObject(Object helper) {
		this.helper = helper;
	}
}
