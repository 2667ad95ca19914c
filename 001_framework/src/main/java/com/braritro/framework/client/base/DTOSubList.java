/*
 * Owner-less DTOList filled with the given ids as null placeholders through addId, so elements
 * load on first access.
 */
package com.braritro.framework.client.base;

import java.util.List;
import java.util.ListIterator;

class DTOSubList<E extends NumberIdDTO<N>, N extends Number> extends DTOList<E, N> {
	DTOSubList(Class originalClass, List<N> idsublist) {
		super(originalClass, null);
		for (ListIterator<N> it = idsublist.listIterator(); it.hasNext();) {
			this.addId(it.next());
		}
	}

}
