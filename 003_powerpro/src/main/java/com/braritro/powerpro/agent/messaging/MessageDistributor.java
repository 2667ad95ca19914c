/*
 * Listeners are registered per class. Delivery uses the message's runtime class and walks up its
 * superclass chain.
 */
package com.braritro.powerpro.agent.messaging;

/**
 * Hands every object received from the management server to the listeners of its class.
 */
public interface MessageDistributor
{
	void addMessageListener(Class<?> messageClass, MessageListener listener);

	/**
	 * Passes the message to the listeners of its class and of the class's superclasses.
	 */
	void distributeMessage(Object message);
}
