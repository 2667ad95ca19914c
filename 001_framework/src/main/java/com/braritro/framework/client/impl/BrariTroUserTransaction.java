/*
 * Extends the standard user transaction with a way to register completion callbacks and to read an
 * identifier for the current transaction, typed only as Object.
 */
package com.braritro.framework.client.impl;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Extended Transaction inteface
 */
public interface BrariTroUserTransaction extends UserTransaction
{
	public abstract void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException,
			SystemException;

	public abstract Object getTransactionId();
}
