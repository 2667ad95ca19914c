/*
 * Listener contract: processEvent receives a server event, returns a boolean, and may throw either
 * checked exception.
 */
package com.braritro.framework.events.client;

import com.braritro.framework.client.exception.BrariTroException;

import java.util.EventListener;

public interface BrariTroEventListener extends EventListener
{
	public boolean processEvent(BrariTroServerEvent event) throws BrariTroException, EventMessageException;
}
