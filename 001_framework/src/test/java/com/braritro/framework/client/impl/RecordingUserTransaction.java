package com.braritro.framework.client.impl;

import java.io.Serializable;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The tests' transaction, bound in the naming server under "UserTransaction". Every lookup gets a
 * copy, so the calls are counted for the whole JVM.
 */
public class RecordingUserTransaction implements UserTransaction, Serializable
{
	public static int begins;
	public static int commits;
	public static int rollbacks;

	private int status = Status.STATUS_NO_TRANSACTION;

	public static void reset()
	{
		begins = commits = rollbacks = 0;
	}

	public void begin() throws NotSupportedException, SystemException
	{
		if (status == Status.STATUS_ACTIVE)
			throw new NotSupportedException("Nested transaction");
		status = Status.STATUS_ACTIVE;
		begins++;
	}

	public void commit()
	{
		if (status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("No transaction");
		status = Status.STATUS_NO_TRANSACTION;
		commits++;
	}

	public void rollback()
	{
		if (status == Status.STATUS_NO_TRANSACTION)
			throw new IllegalStateException("No transaction");
		status = Status.STATUS_NO_TRANSACTION;
		rollbacks++;
	}

	public void setRollbackOnly()
	{
		status = Status.STATUS_MARKED_ROLLBACK;
	}

	public int getStatus()
	{
		return status;
	}

	public void setTransactionTimeout(int seconds)
	{
	}
}
