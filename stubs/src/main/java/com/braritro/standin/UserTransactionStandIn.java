/*
 * Stand-in for the application server's user transaction, which is not in this project: bound
 * under "UserTransaction" in a naming server, it keeps the status a client's begin, commit and
 * rollback give it. It coordinates no resources.
 */
package com.braritro.standin;

import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class UserTransactionStandIn implements UserTransaction, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * One status serves every thread, unlike JTA, where begin ties the transaction to the calling
	 * thread.
	 */
	private int status = Status.STATUS_NO_TRANSACTION;
	private int timeout;

	public void begin() throws NotSupportedException, SystemException
	{
		if (status != Status.STATUS_NO_TRANSACTION)
			throw new NotSupportedException("Nested transactions are not supported");
		status = Status.STATUS_ACTIVE;
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException
	{
		if (status == Status.STATUS_MARKED_ROLLBACK)
		{
			status = Status.STATUS_NO_TRANSACTION;
			throw new RollbackException("The transaction was marked for rollback");
		}
		if (status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("No transaction");
		status = Status.STATUS_NO_TRANSACTION;
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException
	{
		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("No transaction");
		status = Status.STATUS_NO_TRANSACTION;
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException
	{
		if (status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("No transaction");
		status = Status.STATUS_MARKED_ROLLBACK;
	}

	public int getStatus() throws SystemException
	{
		return status;
	}

	public void setTransactionTimeout(int seconds) throws SystemException
	{
		// Stored but never applied, unlike JTA, where a transaction that outlives its timeout is
		// rolled back.
		timeout = seconds;
	}
}
