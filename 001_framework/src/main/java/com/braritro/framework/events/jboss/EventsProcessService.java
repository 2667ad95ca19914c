/*
 * Keeps one process-wide registry that maps event names to the JNDI names of handler beans, held
 * in two separate maps for synchronous and asynchronous handlers. Both register methods go through
 * one helper, which creates the set for an event the first time a handler registers for it.
 */
package com.braritro.framework.events.jboss;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The server's registry of event handlers: for each event name, the JNDI names of the beans that
 * handle it synchronously and asynchronously.
 */
public class EventsProcessService
{
	private static final EventsProcessService service = new EventsProcessService();

	/**
	 * Package-private; register guards it by locking on the map itself.
	 */
	final Map<String, Set<String>> syncHandlers = new HashMap<String, Set<String>>();

	final Map<String, Set<String>> asyncHandlers = new HashMap<String, Set<String>>();

	public static EventsProcessService getEventsProcessService()
	{
		return service;
	}

	public void registerSyncHandler(String event, String jndiName)
	{
		register(syncHandlers, event, jndiName);
	}

	public void registerAsyncHandler(String event, String jndiName)
	{
		register(asyncHandlers, event, jndiName);
	}

	private static void register(Map<String, Set<String>> handlers, String event, String jndiName)
	{
		// Locking the map makes the get-then-put step atomic, so two threads registering the first
		// handler of the same event cannot create two sets.
		synchronized (handlers)
		{
			Set<String> names = handlers.get(event);
			if (names == null)
			{
				// A LinkedHashSet keeps handlers in registration order and ignores a bean
				// registered twice for the same event.
				names = new LinkedHashSet<String>();
				handlers.put(event, names);
			}
			names.add(jndiName);
		}
	}
}
