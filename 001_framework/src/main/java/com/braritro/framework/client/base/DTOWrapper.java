/*
 * BaseDTO with one property registered under the wrapped class's full name: setValueId stores a
 * key there, getValueId reads it back through getObjectValue, and getValue reads it through
 * getPropertyValue.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.DTOFindException;

public abstract class DTOWrapper<T, K> extends BaseDTO {

	private Class<T> typeClass;

	@SuppressWarnings("unchecked")
	protected DTOWrapper(Class<T> typeClass) {
		registerProperty(typeClass, typeClass.getName(), false);
		this.typeClass = typeClass;
	}

	@SuppressWarnings("unchecked")
	public T getValue() throws DTOFindException {
		return (T) getPropertyValue(typeClass.getName());
	}

	public void setValueId(K id) {
		putObjectValue(typeClass.getName(), id);
	}
	
	@SuppressWarnings("unchecked")
	public K getValueId() {
		return (K) getObjectValue(typeClass.getName());
	}

}
