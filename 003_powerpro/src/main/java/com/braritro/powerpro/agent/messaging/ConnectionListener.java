/*
 * Connection events are delivered on the agent's connection thread, with the listeners called one
 * after another.
 */
package com.braritro.powerpro.agent.messaging;

/**
 * Told when the connection to the management server is lost and when it is back.
 */
public interface ConnectionListener
{
	void connectionLost();

	void connectionReestablished();
}
