/*
 * A session manager for tests that replaces the client application's own through a factory. It
 * records logins, handled exceptions and connection events in public fields that tests assert on,
 * and it finds managers by JNDI lookup on its naming context. Operations and workareas are granted
 * only through allow, because getAllowedOperationNames and getAllowedWorkareaNames always answer
 * empty sets.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.ClientApplicationFactory;
import com.braritro.framework.client.base.ClientModule;
import com.braritro.framework.client.base.InitializationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.transaction.Synchronization;

/**
 * The tests' own session manager, installed as the session manager of the current client
 * application. It allows every operation and workarea of its modules and records what it is told.
 */
public class LocalSessionManager extends AbstractSessionManager
{
	/**
	 * Filled by processException in the order the throwables arrive.
	 */
	public final List<Throwable> exceptions = new ArrayList<Throwable>();
	public final List<String> logins = new ArrayList<String>();
	/**
	 * Counted by connectionLost() and connectionRestored(); connectionClosed compares the two
	 * counts.
	 */
	public int connectionLost;
	public int connectionRestored;

	public LocalSessionManager() throws Exception
	{
		super();
	}

	/** Makes a new session manager the one ClientApplication.getSessionManager() answers. */
	public static LocalSessionManager install() throws Exception
	{
		// Each call builds a new manager and an application whose start does nothing, then
		// installs a factory that always returns that application, replacing any earlier one.
		final LocalSessionManager manager = new LocalSessionManager();
		final ClientApplication application = new ClientApplication(manager)
		{
			@Override
			public void startApplication() throws InitializationException
			{
			}
		};
		ClientApplicationFactory.setFactory(new ClientApplicationFactory()
		{
			@Override
			protected ClientApplication getClientApplicationInstance()
			{
				return application;
			}
		});
		return manager;
	}

	/** Records the status that each transaction of this thread ends with, from now on. */
	public static List<Integer> recordTransactionEnds() throws Exception
	{
		// afterCompletion appends each ending status, a javax.transaction.Status constant, so a
		// commit then a rollback give [STATUS_COMMITTED, STATUS_ROLLEDBACK].
		final List<Integer> completions = new ArrayList<Integer>();
		ClientTransactionManager.getTransaction().registerSynchronization(new Synchronization()
		{
			public void beforeCompletion()
			{
			}

			public void afterCompletion(int status)
			{
				completions.add(status);
			}
		});
		return completions;
	}

	/** Grants the module every operation and workarea it lists. */
	public void allow(ClientModule module)
	{
		HashSet<String> operations = new HashSet<String>();
		for (Class<?> operation : module.getOperations())
			operations.add(operation.getName());
		// Grants are keyed by the module's class name in the inherited maps.
		moduleOperations.put(module.getClass().getName(), operations);
		HashSet<String> workareas = new HashSet<String>();
		for (Class<?> workarea : module.getWorkAreas())
			workareas.add(workarea.getName());
		moduleWorkareas.put(module.getClass().getName(), workareas);
	}

	@Override
	protected void doLogin(String userName, char[] password) throws Exception
	{
		// Only the password "secret" passes; any other throws before the user is recorded, so
		// getLoggedEntity does not change.
		if (!"secret".equals(new String(password)))
			throw new SecurityException("Invalid password for " + userName);
		logins.add(userName);
	}

	@Override
	public void relogin(char[] password)
	{
	}

	@Override
	public ArrayList<String> getClientModuleClassNamesForInit() throws Exception
	{
		return new ArrayList<String>();
	}

	@Override
	public HashSet<String> getAllowedOperationNames(ClientModule module) throws Exception
	{
		return new HashSet<String>();
	}

	@Override
	public HashSet<String> getAllowedWorkareaNames(ClientModule module) throws Exception
	{
		return new HashSet<String>();
	}

	@Override
	protected Object getFromExternalCache(String managerName)
	{
		// Returning null means nothing is ever taken from an outside cache, so createNewInstance
		// always does the lookup.
		return null;
	}

	@Override
	protected Object createNewInstance(String managerName) throws Exception
	{
		// A manager name is looked up as a JNDI name in this thread's naming context.
		return getNamingContext().lookup(managerName);
	}

	public void initialize() throws InitializationException
	{
	}

	public Object getLoggedEntity()
	{
		// Gives the user of the most recent successful login, or null if there has been none.
		return logins.isEmpty() ? null : logins.get(logins.size() - 1);
	}

	public void processException(Throwable throwable)
	{
		exceptions.add(throwable);
	}

	public void connectionLost()
	{
		connectionLost++;
	}

	public void connectionRestored()
	{
		connectionRestored++;
	}

	public boolean connectionClosed()
	{
		// True while there are more losses than restorations; for example, 1 lost and 0 restored
		// gives true, and after one restoration it gives false.
		return connectionLost > connectionRestored;
	}
}
