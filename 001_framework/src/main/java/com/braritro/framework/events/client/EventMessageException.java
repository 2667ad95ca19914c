package com.braritro.framework.events.client;

/**
 * Checked exception with only a message, declared by BrariTroEventListener.processEvent.
 */
public class EventMessageException extends Exception
{
	public EventMessageException(String msg)
	{
		super(msg);
	}
}
