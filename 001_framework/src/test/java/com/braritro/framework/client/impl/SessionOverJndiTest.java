/*
 * Runs the session manager against a live JBoss naming server. The tests cover naming contexts per
 * thread, login and session states, the nested key/value store and the cache, the workarea
 * registry, managers shared between owners and removed on release, and the UserTransaction looked
 * up by name. setUp binds a UserTransaction and a ReportService under "ReportManager", installs
 * the manager with the server's URL, resets the removal counter and records the transaction ends
 * on the test thread.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.SessionState;
import com.braritro.framework.client.cache.CacheValue;
import com.braritro.standin.UserTransactionStandIn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.Remove;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import junit.framework.TestCase;

/**
 * A session manager of the application against a JBoss naming server, at the URL its connection
 * properties give.
 */
public class SessionOverJndiTest extends TestCase
{
	/** A stateful manager as the server hands it out, removed when its owners let it go. */
	public static class ReportService implements Serializable
	{
		static int removed;
		private final String name;

		public ReportService(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		@Remove
		public void remove()
		{
			removed++;
		}
	}

	private LocalNamingServer naming;
	private LocalSessionManager manager;
	private List<Integer> completions;

	@Override
	protected void setUp() throws Exception
	{
		naming = new LocalNamingServer();
		Context server = naming.createContext();
		server.rebind("UserTransaction", new UserTransactionStandIn());
		server.rebind("ReportManager", new ReportService("monthly"));
		manager = LocalSessionManager.install();
		manager.getConnectionProperties().setConnectionURL(naming.getURL());
		ReportService.removed = 0;
		completions = LocalSessionManager.recordTransactionEnds();
	}

	@Override
	protected void tearDown()
	{
		naming.stop();
	}

	public void testEachThreadHasItsNamingContext() throws Exception
	{
		Context context = manager.getNamingContext();
		// The same thread gets the same context until closeNamingContext; another thread gets its
		// own.
		assertSame(context, manager.getNamingContext());
		assertEquals("monthly", ((ReportService) context.lookup("ReportManager")).getName());
		final Context[] other = new Context[1];
		Thread thread = new Thread(() -> {
			try
			{
				other[0] = manager.getNamingContext();
			}
			catch (Exception ex)
			{
			}
		});
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(context, other[0]);
		manager.closeNamingContext();
		assertNotSame(context, manager.getNamingContext());

		// A thread that cannot load the naming client hears why, and its next call tries again
		final Object[] results = new Object[2];
		Thread unloaded = new Thread(() -> {
			try
			{
				manager.getNamingContext();
			}
			catch (Exception ex)
			{
				results[0] = ex;
			}
			Thread.currentThread().setContextClassLoader(SessionOverJndiTest.class.getClassLoader());
			try
			{
				results[1] = manager.getNamingContext();
			}
			catch (Exception ex)
			{
			}
		});
		// The platform class loader cannot load the jnp client classes, so the thread's first call
		// fails with a NamingException. After the thread switches to the test's loader, its second
		// call succeeds, which shows that the failure is not kept.
		unloaded.setContextClassLoader(ClassLoader.getPlatformClassLoader());
		unloaded.start();
		unloaded.join();
		assertTrue(results[0] instanceof NamingException);
		assertNotNull(results[1]);
	}

	public void testLoginStateCacheAndRegistry() throws Exception
	{
		try
		{
			manager.login("alice", "wrong".toCharArray(), null);
			fail();
		}
		catch (SecurityException ex)
		{
			// A failed login leaves no session state.
			assertNull(manager.getSessionState());
		}
		manager.login("alice", "secret".toCharArray(), null);
		assertEquals(SessionState.Login, manager.getSessionState());
		assertEquals("alice", manager.getLoggedEntity());
		// The state moves from Login to Initializing to Working across the component-init calls.
		manager.preComponentInit();
		assertEquals(SessionState.Initializing, manager.getSessionState());
		manager.postComponentInit();
		assertEquals(SessionState.Working, manager.getSessionState());

		// The path is created on demand, and the set returned is the stored one, so adding "admin"
		// here is visible to the later getValues.
		Set<String> roles = manager.getValues(new String[] { "users", "alice", "roles" });
		roles.add("admin");
		assertEquals(Arrays.asList("alice"), Arrays.asList(manager.getKeys(new String[] { "users" })));
		assertTrue(manager.<String> getValues(new String[] { "users", "alice", "roles" }).contains("admin"));
		// A path that was never used gives an empty array of keys.
		assertEquals(0, manager.getKeys(new String[] { "groups" }).length);

		manager.putCacheValue("report", "monthly", CacheValue.CACHE_PERMANENT, 0);
		manager.putCacheValue(7, "seven", CacheValue.CACHE_REMOVE_AFTER_N_MINUTES, 5);
		assertEquals("monthly", manager.getCacheValue("report"));
		// Only key 7 is an Integer, so filtering keys by type leaves out the String key "report".
		assertEquals(Arrays.asList(7), new ArrayList<Integer>(manager.getCacheKeysByType(Integer.class)));
		manager.removeCacheValue("report");
		assertNull(manager.getCacheValue("report"));

		final List<String> initialized = new ArrayList<String>();
		manager.registerWorkarea("Reports", new ClientWorkArea()
		{
			public void clean()
			{
			}

			public boolean initializeRequirements()
			{
				initialized.add("Reports");
				return true;
			}

			@SuppressWarnings("unchecked")
			public <T extends ClientWorkArea> T getRealInstance(Class<T> type)
			{
				return (T) this;
			}
		});
		assertTrue(manager.getClientWorkarea("Reports").initializeRequirements());
		assertEquals(Arrays.asList("Reports"), initialized);
		assertNull(manager.getClientWorkarea("Unknown"));

		// Clearing the session drops the registered workareas and every stored key.
		manager.clearSession();
		assertNull(manager.getClientWorkarea("Reports"));
		assertEquals(0, manager.getKeys(new String[0]).length);
	}

	public void testManagersAreSharedAndRemovedWhenReleased() throws Exception
	{
		Object owner = new Object();
		Object other = new Object();
		// Both owners get the same instance; it is removed only when its last owner releases it,
		// so the count reads 0 after the first release and 1 after the second.
		ReportService service = (ReportService) manager.getManager("ReportManager", owner);
		assertSame(service, manager.getManager("ReportManager", other));
		manager.releaseManagers(owner);
		assertEquals(0, ReportService.removed);
		manager.releaseManagers(other);
		assertEquals(1, ReportService.removed);

		// Inside a transaction the release is deferred: the count stays at 1 until the commit,
		// then becomes 2.
		ClientTransactionManager.getTransaction().begin();
		manager.getManager("ReportManager", owner);
		manager.releaseManagers(owner);
		assertEquals(1, ReportService.removed);
		ClientTransactionManager.getTransaction().commit();
		assertEquals(2, ReportService.removed);
	}

	public void testUserTransactionFromTheNamingServer() throws Exception
	{
		ClientTransactionManager transaction = (ClientTransactionManager) ClientTransactionManager.getTransaction();
		assertFalse(ClientTransactionManager.inTransaction());
		transaction.begin();
		assertTrue(ClientTransactionManager.inTransaction());
		transaction.commit();
		transaction.begin();
		transaction.setRollbackOnly();
		assertEquals(Status.STATUS_MARKED_ROLLBACK, transaction.getStatus());
		transaction.rollback();
		assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
		assertEquals(Arrays.asList(Status.STATUS_COMMITTED, Status.STATUS_ROLLEDBACK), completions);
		assertNull(transaction.getTransactionId());

		// A thread whose first lookup fails looks up again on its next call
		naming.createContext().unbind("UserTransaction");
		final Object[] statuses = new Object[2];
		Thread thread = new Thread(() -> {
			try
			{
				statuses[0] = transaction.getStatus();
				naming.createContext().rebind("UserTransaction", new UserTransactionStandIn());
				transaction.begin();
				statuses[1] = transaction.getStatus();
				transaction.rollback();
			}
			catch (Exception ex)
			{
				statuses[1] = ex;
			}
		});
		thread.start();
		thread.join();
		assertEquals(Arrays.asList(Status.STATUS_NO_TRANSACTION, Status.STATUS_ACTIVE), Arrays.asList(statuses));
	}

	public void testSynchronizationRegisteredWhileAnotherThreadCompletes() throws Exception
	{
		final boolean[] registered = new boolean[1];
		// Inside afterCompletion, once only (guarded by the flag), this starts a thread that
		// registers a synchronization of its own and waits for it. Commit therefore returns only
		// after that registration finishes, so the test hangs if registering has to wait for the
		// completion in progress.
		ClientTransactionManager.getTransaction().registerSynchronization(new Synchronization()
		{
			public void beforeCompletion()
			{
			}

			public void afterCompletion(int status)
			{
				if (registered[0])
					return;
				registered[0] = true;
				Thread other = new Thread(() -> {
					try
					{
						LocalSessionManager.recordTransactionEnds();
					}
					catch (Exception ex)
					{
					}
				});
				other.start();
				try
				{
					other.join();
				}
				catch (InterruptedException ex)
				{
				}
			}
		});
		ClientTransactionManager.getTransaction().begin();
		ClientTransactionManager.getTransaction().commit();
		// The thread started inside the completion adds no entry to this thread's record; only the
		// one commit is recorded.
		assertEquals(Arrays.asList(Status.STATUS_COMMITTED), completions);
	}
}
