/*
 * Set form of DTOCollection that adds only constructors; element uniqueness comes from the
 * id-keyed map, not from object equals.
 */
package com.braritro.framework.client.base;

import java.util.Set;

public class DTOSet<E extends NumberIdDTO<N>, N extends Number> extends
		DTOCollection<E, N> implements Set<E> {
	public DTOSet(Class dtoClass, BaseDTO owner) {
		super(dtoClass, owner);
	}

	public DTOSet(Class dtoClass) {
		super(dtoClass);
	}

	public DTOSet(Class dtoClass, BaseDTO owner, boolean ownsTheObjects) {
		super(dtoClass, owner, ownsTheObjects);
	}
}
