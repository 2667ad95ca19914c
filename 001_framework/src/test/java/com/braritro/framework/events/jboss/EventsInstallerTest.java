/*
 * Checks that EventsInstaller.registerEventHandler records a handler's name under each of its
 * synchronous and asynchronous events in the EventsProcessService singleton, in registration
 * order, and that an event named in both lists is refused.
 */
package com.braritro.framework.events.jboss;

import com.braritro.framework.client.exception.InstallerException;
import com.braritro.framework.events.client.EventsInstaller;

import java.util.Arrays;

import junit.framework.TestCase;

public class EventsInstallerTest extends TestCase
{
	public void testHandlersAreRegisteredForTheirEvents() throws Exception
	{
		EventsInstaller.registerEventHandler("LeaseHandler", new String[] { "leaseStarted", "leaseStopped" }, new String[] { "report" });
		// A null synchronous list registers nothing synchronous, so this handler is added only for
		// "report".
		EventsInstaller.registerEventHandler("AuditHandler", null, new String[] { "report" });
		EventsProcessService service = EventsProcessService.getEventsProcessService();
		assertEquals(Arrays.asList("LeaseHandler"), service.syncHandlers.get("leaseStopped").stream().toList());
		// Handlers of one event keep their registration order. Both tests use the same singleton,
		// so entries made by one test remain for the other.
		assertEquals(Arrays.asList("LeaseHandler", "AuditHandler"), service.asyncHandlers.get("report").stream().toList());
	}

	public void testAnEventBothSyncAndAsyncIsRefused()
	{
		try
		{
			EventsInstaller.registerEventHandler("Handler", new String[] { "a", "b" }, new String[] { "b" });
			fail();
		}
		catch (InstallerException ex)
		{
		}
		// A refused registration leaves no partial entry: "a" came before the clash but was not
		// stored.
		assertFalse(EventsProcessService.getEventsProcessService().syncHandlers.containsKey("a"));
	}
}
