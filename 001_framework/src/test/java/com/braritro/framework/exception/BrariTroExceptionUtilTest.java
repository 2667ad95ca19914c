/*
 * Checks BrariTroExceptionUtil.processException. An EJBException is unwrapped, its cause is logged
 * once at ERROR with the extra arguments and rethrown inside a FrameworkException, and the
 * transaction is marked rollback-only. A FrameworkException is rethrown as it is, with no logging
 * and no call on the context. A proxy EJBContext records its calls, and an appender on this
 * class's logger collects the events.
 */
package com.braritro.framework.exception;

import com.braritro.framework.client.exception.FrameworkException;
import com.braritro.framework.client.exception.InvalidIPFormatException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class BrariTroExceptionUtilTest extends TestCase
{
	/**
	 * One entry per event: the level, the message and the simple class name of the attached
	 * throwable.
	 */
	private final List<String> logged = new ArrayList<String>();
	/**
	 * The name of every EJBContext method invoked, so the second test can prove that none was
	 * called.
	 */
	private final List<String> contextCalls = new ArrayList<String>();
	private boolean rollbackOnly;

	/** The bean's context as the container hands it in: only the calls the helper makes. */
	private EJBContext context()
	{
		// getRollbackOnly reports the flag, setRollbackOnly sets it, and every other method
		// returns null.
		return (EJBContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EJBContext.class }, (proxy, method, args) ->
		{
			contextCalls.add(method.getName());
			if (method.getName().equals("getRollbackOnly"))
				return rollbackOnly;
			if (method.getName().equals("setRollbackOnly"))
				rollbackOnly = true;
			return null;
		});
	}

	@Override
	protected void setUp()
	{
		// The logger is shared across test instances, so each setUp adds one more appender; each
		// appender writes into its own test's list.
		Logger.getLogger(getClass()).addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				// getThrowableInformation is not null-checked; every event these tests expect
				// carries an exception.
				logged.add(event.getLevel() + " " + event.getMessage() + " / " + event.getThrowableInformation().getThrowable().getClass().getSimpleName());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
	}

	public void testExceptionIsLoggedWrappedAndTheTransactionMarked()
	{
		EJBException wrapped = new EJBException(new InvalidIPFormatException("10.0.0.300"));
		try
		{
			// The trailing "host" and null arguments appear in the logged message as "(host,
			// null)".
			BrariTroExceptionUtil.processException(context(), wrapped, this, BrariTroExceptionUtil.ROLLBACK_TRANSACTION, "host", null);
			fail();
		}
		catch (FrameworkException ex)
		{
			// The cause is the IP exception itself, not the EJBException that wrapped it.
			assertTrue(ex.getCause() instanceof InvalidIPFormatException);
		}
		assertTrue(rollbackOnly);
		assertEquals(1, logged.size());
		assertTrue(logged.get(0), logged.get(0).startsWith("ERROR "));
		assertTrue(logged.get(0), logged.get(0).endsWith("(host, null) / InvalidIPFormatException"));
	}

	public void testFrameworkExceptionPassesUnloggedAndKeepsTheTransaction()
	{
		FrameworkException original = new FrameworkException("already handled");
		try
		{
			BrariTroExceptionUtil.processException(context(), original, this, BrariTroExceptionUtil.KEEP_TRANSACTION);
			fail();
		}
		catch (FrameworkException ex)
		{
			assertSame(original, ex);
		}
		assertTrue(logged.isEmpty());
		// Even getRollbackOnly goes unqueried for an exception that is already of the framework's
		// type.
		assertTrue(contextCalls.isEmpty());
	}
}
