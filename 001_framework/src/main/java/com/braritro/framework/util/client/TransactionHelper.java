/*
 * Rolls a user transaction back only in the states where rollback applies, so cleanup code can
 * call it without checking first.
 */
package com.braritro.framework.util.client;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class TransactionHelper
{
	/**
	 * Rolls the transaction back unless the thread has none or it has already ended.
	 */
	public static void rollback(UserTransaction transaction) throws SystemException
	{
		int status = transaction.getStatus();
		// Any other status, such as NO_TRANSACTION or COMMITTED, is left alone, since JTA's
		// rollback throws IllegalStateException when the thread has no transaction.
		if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK)
			transaction.rollback();
	}
}
