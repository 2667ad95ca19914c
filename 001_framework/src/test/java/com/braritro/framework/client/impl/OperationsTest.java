/*
 * Checks the lifecycle of an operation: perform runs doOperation inside a transaction taken from a
 * UserTransaction bound in a local naming server, notifies listeners in a fixed order, and rolls
 * back when the operation or a listener fails. It also checks that a module registers operations
 * in dependency order, holding back those whose required manager is not valid, and that display
 * data comes from FrameworkItem. setUp binds the transaction, installs the session manager with
 * the server's URL, and records every transaction end on the test thread.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.annotation.FrameworkItem;
import com.braritro.framework.client.annotation.RequiredManagers;
import com.braritro.framework.client.annotation.RequiredOperations;
import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.FrameworkItemHelper;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.base.OperationListener;
import com.braritro.framework.client.base.PerformResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.transaction.Status;

import com.braritro.standin.UserTransactionStandIn;

import junit.framework.TestCase;

public class OperationsTest extends TestCase
{
	public static class Texts
	{
		/**
		 * Upper-cases the key, so the item name "rename" shows as "RENAME".
		 */
		public static String getString(String key)
		{
			return key.toUpperCase();
		}
	}

	@FrameworkItem(name = "rename", localizationClass = Texts.class, version = "2.0")
	public static class Rename extends OperationAdapter
	{
		@Override
		protected Object doOperation(Object value) throws Exception
		{
			// The transaction begins here, before the bad-value check, so a throw on "bad" happens
			// inside an open transaction and leads to a rollback.
			beginPerformTransaction(value, true);
			if ("bad".equals(value))
				throw new IllegalArgumentException("bad name");
			return value + "!";
		}
	}

	/**
	 * Audit requires Rename, so Rename has to be registered before Audit.
	 */
	@RequiredOperations(Rename.class)
	public static class Audit extends OperationAdapter
	{
		@Override
		protected Object doOperation(Object value)
		{
			return value;
		}
	}

	/**
	 * Report can be registered only once "ReportManager" is among the manager's valid names.
	 */
	@RequiredManagers("ReportManager")
	public static class Report extends OperationAdapter
	{
		@Override
		protected Object doOperation(Object value)
		{
			return value;
		}
	}

	public static class Module extends ClientModuleAdapter
	{
		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends Operation>[] fillOperationsArray()
		{
			// Audit is listed before Rename so that the test shows dependency order taking over
			// from array order.
			return new Class[] { Audit.class, Report.class, Rename.class };
		}

		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends ClientWorkArea>[] fillWorkareasArray()
		{
			return new Class[0];
		}

		@Override
		protected boolean checkWorkarea(Class<? extends ClientWorkArea> workareaClass)
		{
			return true;
		}
	}

	private LocalNamingServer naming;
	private LocalSessionManager manager;
	/**
	 * JUnit 3 makes a new test instance for each test method, so this list starts empty in every
	 * test.
	 */
	private final List<String> events = new ArrayList<String>();
	private List<Integer> completions;

	@Override
	protected void setUp() throws Exception
	{
		naming = new LocalNamingServer();
		Context context = naming.createContext();
		// The transaction manager finds its UserTransaction under this name on the server.
		context.rebind("UserTransaction", new UserTransactionStandIn());
		manager = LocalSessionManager.install();
		completions = LocalSessionManager.recordTransactionEnds();
		// This points the manager's naming context at the local server.
		manager.getConnectionProperties().setConnectionURL(naming.getURL());
	}

	@Override
	protected void tearDown()
	{
		naming.stop();
	}

	private Operation listen(Operation operation)
	{
		operation.addOperationListener(new OperationListener()
		{
			public void beforeTransactionBegin(Operation op, Object param)
			{
				events.add("before " + param);
			}

			public void afterTransactionBegin(Operation op, Object param)
			{
				events.add("begun " + param);
			}

			public void afterTransactionCommit(Operation op, Object param)
			{
				events.add("committed " + param);
			}

			public Object operationInvoked(Operation op, Object param)
			{
				// A null here leaves the result to doOperation itself.
				return null;
			}

			public void operationPerformed(Operation op, PerformResult result)
			{
				events.add("performed " + result.isSuccesfull());
				// A successful perform of "refused" returns "refused!", and the throw here turns
				// that success into a rollback.
				if ("refused!".equals(result.getResult()))
					throw new IllegalStateException("refused");
			}
		});
		return operation;
	}

	public void testPerformCommitsItsTransaction()
	{
		PerformResult result = listen(new Rename()).perform("name");
		assertTrue(result.isSuccesfull());
		assertEquals("name!", result.getResult());
		assertEquals(Arrays.asList(Status.STATUS_COMMITTED), completions);
		// "performed" comes before "committed": listeners see the result while the transaction is
		// still open.
		assertEquals(Arrays.asList("before name", "begun name", "performed true", "committed name!"), events);
	}

	public void testResultsThatAListenerSuppliesAreReportedEveryTime()
	{
		Operation rename = listen(new Rename());
		rename.addOperationListener(new OperationListener()
		{
			public void beforeTransactionBegin(Operation op, Object param)
			{
			}

			public void afterTransactionBegin(Operation op, Object param)
			{
			}

			public void afterTransactionCommit(Operation op, Object param)
			{
			}

			public Object operationInvoked(Operation op, Object param)
			{
				// A non-null value here becomes the result; the first listener records only
				// "performed true", so no transaction begins and doOperation does not run.
				return "given " + param;
			}

			public void operationPerformed(Operation op, PerformResult result)
			{
			}
		});
		assertEquals("given a", rename.perform("a").getResult());
		assertEquals("given b", rename.perform("b").getResult());
		assertEquals(Arrays.asList("performed true", "performed true"), events);
	}

	public void testFailureRollsBackThroughTheTransactionHelper() throws Exception
	{
		Operation rename = listen(new Rename());
		PerformResult result = rename.perform("bad");
		assertFalse(result.isSuccesfull());
		// The failed input is still kept as the operation's input value.
		assertEquals("bad", rename.getInputValue());
		assertEquals(Arrays.asList(Status.STATUS_ROLLEDBACK), completions);
		// After the rollback the thread has no transaction left.
		assertEquals(Status.STATUS_NO_TRANSACTION, ClientTransactionManager.getTransaction().getStatus());
		assertEquals("bad name", manager.exceptions.get(0).getMessage());
		assertEquals("performed false", events.get(events.size() - 1));

		// A listener that fails on the performed result rolls the transaction back as well
		completions.clear();
		// "refused" plus "!" gives "refused!", which the first listener rejects.
		assertFalse(rename.perform("refused").isSuccesfull());
		assertEquals(Arrays.asList(Status.STATUS_ROLLEDBACK), completions);
	}

	public void testModuleRegistersOperationsInTheOrderTheyRequire() throws Exception
	{
		Module module = new Module();
		manager.allow(module);
		final List<String> registered = new ArrayList<String>();
		// Records each operation's simple class name as it is registered.
		manager.addOperationRegiterListener((name, operation) -> registered.add(operation.getClass().getSimpleName()));
		module.beginInitialization();
		assertTrue(module.initializeOperations());
		// Rename comes first because Audit needs it; Report is held back because "ReportManager"
		// is not yet valid.
		assertEquals(Arrays.asList("Rename", "Audit"), registered);
		assertNull(manager.getRegisterOperation(Report.class.getName()));

		manager.getValidNames().add("ReportManager");
		// Once the manager name is valid, a second pass registers Report and returns true; a third
		// pass has nothing new and returns false.
		assertTrue(module.initializeOperations());
		assertNotNull(manager.getRegisterOperation(Report.class.getName()));
		assertFalse(module.initializeOperations());

		// The registered object is a proxy, and getRealInstance reaches the instance behind it.
		Operation audit = manager.getRegisterOperation(Audit.class.getName());
		assertEquals("x", audit.perform("x").getResult());
		// What the operation throws reaches the caller of the proxy as it was thrown
		audit.addPropertyChangeListener(event -> {
			throw new IllegalStateException("refused");
		});
		try
		{
			audit.putValue("key", "value");
			fail();
		}
		catch (IllegalStateException ex)
		{
		}
		// Overriding swaps the instance behind the existing Audit proxy, and registering a name
		// that is already taken is refused.
		manager.overrideOperation(Audit.class.getName(), new Report());
		assertFalse(manager.registerOperation(Audit.class.getName(), new Audit()));
		assertTrue(audit.getRealInstance(Operation.class) instanceof Report);
	}

	public void testDisplayNamesComeFromTheFrameworkItem()
	{
		assertEquals("RENAME", FrameworkItemHelper.getItemName(Rename.class));
		assertEquals("2.0", FrameworkItemHelper.getItemVersion(Rename.class));
		// Audit has no FrameworkItem, so it gets the adapter's default description; a class with
		// no annotation at all gets version "0.1" and counts as enabled.
		assertEquals("Operation adapter description", FrameworkItemHelper.getItemDescription(Audit.class));
		assertEquals("0.1", FrameworkItemHelper.getItemVersion(String.class));
		assertTrue(FrameworkItemHelper.isEnabled(String.class));
	}
}
