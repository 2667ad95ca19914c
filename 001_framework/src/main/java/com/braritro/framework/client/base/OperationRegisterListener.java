/*
 * Called with the name and the operation when one is registered.
 */
package com.braritro.framework.client.base;

public interface OperationRegisterListener {
	void operationRegistered(String inName, Operation inOperation);
}
