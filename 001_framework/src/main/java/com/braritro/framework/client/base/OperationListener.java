/*
 * Callbacks that listeners receive around an operation's transaction and its invocation. Two of
 * them may throw PerformRollbackException, operationInvoked returns an Object, and
 * operationPerformed receives the PerformResult.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.PerformRollbackException;

import java.util.EventListener;

public interface OperationListener extends EventListener {
	void beforeTransactionBegin(Operation inOperation, Object inParam) throws Exception;

	void afterTransactionBegin(Operation inOperation, Object inParam) throws PerformRollbackException;

	void afterTransactionCommit(Operation inOperation, Object inParam);

	Object operationInvoked(Operation inOperation, Object inParam) throws Exception;

	void operationPerformed(Operation inOperation, PerformResult inResult) throws PerformRollbackException;
}
