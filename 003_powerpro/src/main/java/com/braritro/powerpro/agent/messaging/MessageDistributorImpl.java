/*
 * Keeps a map from message class to the listeners registered for that class. Distribution collects
 * the receivers under the map's lock, then calls them outside the lock. Each receiver gets its
 * begin, process and end calls in turn.
 */
package com.braritro.powerpro.agent.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageDistributorImpl implements MessageDistributor
{
	private static final Logger LOGGER = Logger.getLogger(MessageDistributorImpl.class.getName());

	/**
	 * Guarded by its own monitor. Each list keeps its listeners in registration order. Registering
	 * the same listener twice means it is called twice.
	 */
	private final HashMap<Class<?>, List<MessageListener>> listeners = new HashMap<Class<?>, List<MessageListener>>();

	public void addMessageListener(Class<?> messageClass, MessageListener listener)
	{
		synchronized (listeners)
		{
			List<MessageListener> classListeners = listeners.get(messageClass);
			if (classListeners == null)
			{
				classListeners = new ArrayList<MessageListener>();
				listeners.put(messageClass, classListeners);
			}
			// No check for duplicates. A listener registered for both a class and its superclass
			// also receives each matching message twice.
			classListeners.add(listener);
		}
	}

	/**
	 * A listener that fails is logged and the others still get the message.
	 */
	public void distributeMessage(Object message)
	{
		// The receivers are copied first so that no listener runs while the lock is held. A slow
		// listener therefore cannot block registrations or distributions on other threads.
		List<MessageListener> receivers = new ArrayList<MessageListener>();
		synchronized (listeners)
		{
			// Walks the class chain only, not interfaces. A listener registered for an interface
			// receives nothing, while one registered for Object receives every message. The most
			// specific class comes first. A null message fails here with a NullPointerException.
			for (Class<?> type = message.getClass(); type != null; type = type.getSuperclass())
			{
				if (listeners.containsKey(type))
					receivers.addAll(listeners.get(type));
			}
		}
		if (receivers.isEmpty())
			LOGGER.warning(String.format("No listener for message %1$s", message.getClass().getName()));
		for (MessageListener listener : receivers)
		{
			try
			{
				// If beginProcessing throws, neither processMessage nor endProcessing is called
				// for that listener.
				listener.beginProcessing();
				try
				{
					listener.processMessage(message);
				}
				finally
				{
					listener.endProcessing();
				}
			}
			catch (RuntimeException ex)
			{
				LOGGER.log(Level.SEVERE, String.format("Error while processing message %1$s", message.getClass().getName()), ex);
			}
		}
	}
}
