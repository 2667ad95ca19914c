package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.DTOFindException;

/**
 * 
 * This interface is for the DTOCollection.findElements method in order to use
 * it properly. Only this method must be implemented. It must return true if the
 * object has to be included on the results or false if not.
 * 
 * This class is used by the findElements method in the class DTOCollection.
 * 
 */
public interface DTOFinderListener<E> {
	/**
	 * Returns true if the "object" must be included in the results from the
	 * findElements call or false if not.
	 * 
	 * @param object
	 *            the object to check if it has to be included as result.
	 * @return true if the "object" must be included in the results from the
	 *         findElements call or false if not.
	 * @throws DTOFindException
	 *             if something happens during the validation
	 */
	public boolean isValid(E object) throws DTOFindException;
}
