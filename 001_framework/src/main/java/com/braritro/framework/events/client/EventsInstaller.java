/*
 * Registers one JNDI name with the EventsProcessService singleton as the handler for lists of
 * synchronous and asynchronous event names. The lists are checked for overlap first. Any failure,
 * including an overlap, reaches the caller as an InstallerException.
 */
package com.braritro.framework.events.client;

import com.braritro.framework.client.exception.InstallerException;
import com.braritro.framework.events.jboss.EventsProcessService;

import java.util.HashSet;

public class EventsInstaller
{
	public static void registerEventHandler(String jndiName, String[] syncEventsToHandle, String[] asyncEventsToHandle) throws InstallerException
	{
		try{
			// The overlap check runs before any registration, so a name found in both lists
			// registers nothing. A failure partway through the loops leaves the earlier
			// registrations in place.
			checkForDuplicateHandlers(syncEventsToHandle, asyncEventsToHandle);
			
			if (syncEventsToHandle!=null)
			{
				for (int i=0; i<syncEventsToHandle.length; i++)
					EventsProcessService.getEventsProcessService().registerSyncHandler(syncEventsToHandle[i], jndiName);
			}
			
			if (asyncEventsToHandle!=null)
			{
				for (int i=0; i<asyncEventsToHandle.length; i++)
					EventsProcessService.getEventsProcessService().registerAsyncHandler(asyncEventsToHandle[i], jndiName);
			}
		}
		catch (Exception ex)
		{
			throw new InstallerException(ex);
		}
	}
	
	private static void checkForDuplicateHandlers(String[] syncEventsToHandle, String[] asyncEventsToHandle) throws Exception
	{
		// Duplicates inside a single list are not rejected; only names that appear in both lists
		// are.
		HashSet<String> syncEvents = new HashSet<String>();
		if (syncEventsToHandle!=null)
		{
			for (int i=0; i<syncEventsToHandle.length; i++)
			{
				syncEvents.add(syncEventsToHandle[i]);
			}
		}
		
		if (asyncEventsToHandle!=null)
		{
			for (int i=0; i<asyncEventsToHandle.length; i++)
			{
				if (syncEvents.contains(asyncEventsToHandle[i]))
					throw new Exception(String.format("'%1$s' is already registered as synchronious event handler!!!", asyncEventsToHandle[i]));
			}
		}
		
	}
	

}
