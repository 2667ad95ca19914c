/*
 * Handles exceptions caught in EJB code in one place. It logs exceptions that are not
 * FrameworkException together with call parameters, can mark the transaction rollback-only, and
 * then always rethrows as a FrameworkException. The processException overloads are the core;
 * processFrameworkException fixes rollback to true. logException digs to the underlying cause,
 * merges parameters, and logs through LogUtil with a log4j logger named after the source's class.
 */
package com.braritro.framework.exception;

import com.braritro.framework.client.exception.BrariTroException;
import com.braritro.framework.client.exception.FrameworkException;
import com.braritro.framework.logger.session.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBContext;
import javax.transaction.Status;
import javax.transaction.SystemException;

public class BrariTroExceptionUtil
{
	public static final boolean ROLLBACK_TRANSACTION = true;
	public static final boolean KEEP_TRANSACTION = false;
	
	protected static void rollbackTransaction(EJBContext ctx)
	{
		// rollback transaction taking care of CMT and BMT EJB Entities:		
		try
		{			
			// A null context skips the rollback. The getRollbackOnly check avoids marking the
			// transaction a second time.
			if (ctx!=null && !ctx.getRollbackOnly())
				ctx.setRollbackOnly();
		}
		catch (IllegalStateException ise)
		{
			// this isn't CMT Entity - can be checked from User transaction too...
			try
			{
				// Only an active user transaction is marked; a transaction in any other status is
				// left as it is.
				if (ctx!=null && ctx.getUserTransaction()!=null && ctx.getUserTransaction().getStatus()==Status.STATUS_ACTIVE)
					ctx.getUserTransaction().setRollbackOnly();
			}
			catch (SystemException se)
			{
				se.printStackTrace();
			}
		}
	}

	
	public static void processException(EJBContext ctx, Exception e, Object source, boolean rollbackTransaction) throws FrameworkException
	{
		processException(ctx, e, source, rollbackTransaction, new Object[0]);
	}
	
	public static void processException(EJBContext ctx, Exception e, Object source, boolean rollbackTransaction, Object... parameters) throws FrameworkException
	{
		// A FrameworkException is not logged again here; only other exceptions are logged before
		// being wrapped.
		if (!(e instanceof FrameworkException))
			logException(e, source, parameters);
		
		if (rollbackTransaction)
			rollbackTransaction(ctx);
		
		// Every path throws, so a call to processException never returns normally.
		if (!(e instanceof FrameworkException))
			throw new FrameworkException(e);
		else
			throw (FrameworkException)e;
		
	}

	public static void processFrameworkException(EJBContext ctx, Exception e, Object source) throws FrameworkException
	{
		processFrameworkException(ctx, e, source, new Object[0]);
	}
	
	public static void processFrameworkException(EJBContext ctx, Exception e, Object source, Object... parameters) throws FrameworkException
	{
		processException(ctx, e, source, ROLLBACK_TRANSACTION, parameters);
	}
	
	public static void logException(Exception e, Object source)
	{
		logException(e, source, new Object[0]);
	}
	
	@SuppressWarnings("unchecked")
	public static void logException(Exception e, Object source,Object... parameters)
	{
		try
		{
			Throwable t = e;

			// The unwrapping goes in order: one RuntimeException cause, then the EJBException
			// caused-by exception, then the TransactionRolledbackException detail. Each step is
			// taken only when the inner value is non-null.
			if (t instanceof RuntimeException && t.getCause()!=null)
				t = t.getCause();
			
			if (t instanceof javax.ejb.EJBException)
			{
				if (((javax.ejb.EJBException)t).getCausedByException()!=null)
					t = ((javax.ejb.EJBException)t).getCausedByException();
			}
			
			if (t instanceof javax.transaction.TransactionRolledbackException)
			{
				if (((javax.transaction.TransactionRolledbackException)t).detail!=null)
					t = ((javax.transaction.TransactionRolledbackException)t).detail;
			}

			if (t instanceof BrariTroException)
			{  
				if (((BrariTroException)t).getParameters() != null && ((BrariTroException)t).getParameters().length > 0) {
					// The caller's parameters come first and the exception's are appended. For
					// example, caller (42) plus exception ("x") logs "(42, x)".
					if(parameters == null || parameters.length == 0)
						parameters = ((BrariTroException)t).getParameters();
					else {
						List paramsList = new ArrayList(Arrays.asList(parameters));
						paramsList.addAll(Arrays.asList(((BrariTroException)t).getParameters()));
						parameters = paramsList.toArray();
					}
					
				}
			}				
			
			String errorMessage = t.getLocalizedMessage();
			// When the exception has no message, its class name is used instead.
			errorMessage = errorMessage==null? t.getClass().getName() : errorMessage;

	
			if (parameters != null && parameters.length > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("(");
				for(Object parameter : parameters) {
					// A length above 1 means something follows "(", so commas appear only between
					// items. If the first parameter renders as an empty string, no comma comes
					// before the second.
					if (sb.length()>1) sb.append(", ");
					sb.append(parameter!=null? parameter.toString() : "null");					
				}
				sb.append(")");
				errorMessage += sb.toString();

			}
			
			// A null source makes getClass throw; the catch below prints that error and the log
			// entry is skipped.
			LogUtil.error(
					org.apache.log4j.Logger.getLogger(source.getClass().getName()), 
					errorMessage, 
					t);
		
		}	
		catch (Exception ex)
		{
			// Failures while logging are printed and swallowed, so processException still goes on
			// to roll back and rethrow.
			ex.printStackTrace();
		}
	
	}
	
}
