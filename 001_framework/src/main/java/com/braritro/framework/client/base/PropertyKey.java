/*
 * Key object made of a type and a primary key, with its hash code worked out once in the
 * constructor from hashes the caller supplies.
 */
package com.braritro.framework.client.base;

import java.io.Serializable;

public class PropertyKey implements Serializable {
	private int hashCode;
	private Object pk;
	private Class type;

	public PropertyKey(int inPropertyNameHash, int inTypeHashCode, Object inPk, Class inType) {
		// For example, a name hash of 10, a type hash of 5 and a pk hash of 2 give 17+10+5+74=106;
		// a null pk adds 0.
		hashCode = 17 + inPropertyNameHash + inTypeHashCode + (inPk != null ? inPk.hashCode() * 37 : 0);
		type = inType;
		pk = inPk;
	}

	public Object getPK() {
		return pk;
	}

	public int hashCode() {
		return hashCode;
	}

	/**
	 * Two keys are equal when their types are equal and their pks are either equal or both null.
	 */
	public boolean equals(Object obj) {
		PropertyKey cacheObject = (PropertyKey) obj;
		//noinspection ConstantConditions
		return type.equals(cacheObject.type) &&
				((pk != null && pk.equals(cacheObject.pk)) || (pk == cacheObject.pk)); //двойное условие для сравнения пустых ключей.
	}
}
