/*
 * Lets components subscribe to the loss and the return of that link.
 */
package com.braritro.powerpro.agent.messaging;

/**
 * The agent's link to the management server.
 */
public interface MessagingAgent
{
	void addConnectionListener(ConnectionListener listener);
}
