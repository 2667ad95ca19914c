/*
 * Describes a property by its name, its value class, and whether it owns the value. It works out
 * the name and class hashes once in the constructor.
 */
package com.braritro.framework.client.base;

import java.io.Serializable;

@SuppressWarnings({"ProcessedClassNotPublicInspection"})
public class PropertyDescriptor<T extends BaseDTO, PK extends Number> implements Serializable {

	Class<T> propertyClass;
	boolean ownsThePropertyValue;
	int propertyHash;
	int typeHash;
	String property;

	public PropertyDescriptor(Class inPropertyClass, boolean inOwnsThePropertyValue, String inProperty) {
		propertyClass = inPropertyClass;
		ownsThePropertyValue = inOwnsThePropertyValue;
		// The name hash is scaled by 37 here; a null inProperty or inPropertyClass throws
		// NullPointerException.
		propertyHash = inProperty.hashCode() * 37;
		typeHash = inPropertyClass.hashCode();
		property = inProperty;
	}

	public Class getPropertyClass() {
		return propertyClass;
	}

	public String getProperty() {
		return property;
	}

	public boolean isOwnsThePropertyValue() {
		return ownsThePropertyValue;
	}
}
