/*
 * Gives static access to the current ClientContext through one replaceable factory, which decides
 * where contexts live; the default ServerClientContextFactory keeps one per thread. push and pop
 * layer contexts: a pushed copy stores the context it came from under ORIGINAL_CONTEXT, and pop
 * reactivates that one.
 */
package com.braritro.framework.client.context;

import java.util.Map;

/**
 * Factory for getting clientContext.
 * Relies on specific implementation of the one and only getter method.
 * 
 */

public abstract class ClientContextFactory {
	/**
	 * global static object that stores this factory, depending on the client environment.
	 * Example: server-client vs singleton-client
	 */
	private static ClientContextFactory factory = new ServerClientContextFactory();
	
	private static final String ORIGINAL_CONTEXT = "ORIGINAL_CONTEXT";
	
	/**
	 * returns instance of client context.
	 */
	protected abstract ClientContext getClientContextIntance();
	
	/**
	 * enable change of factory at runtime.
	 * Example: 
	 * a> server environment -> ServerClientContextFactory
	 * b> client environment -> SingletonClientContextFactory
	 * @param factory
	 */
	public static void setClientContextFactory(ClientContextFactory factory) {
		ClientContextFactory.factory = factory;
	}

	/**
	 * activates the given context instance in this factory.
	 * @param instance
	 */
	protected abstract void activateClientContextInstance(ClientContext instance);
	
	/**
	 * uses static factory object to activate an instance of the context.
	 * @param instance
	 */
	public static void activateContext(ClientContext instance) {
		factory.activateClientContextInstance(instance);
	}

	/**
	 * Will return an clientContext as instance. The implementation depends on the current factory.
	 * @return ClientContext
	 */
	public static ClientContext getClientContext() {
		return factory.getClientContextIntance();
	}
	
	/**
	 * True when the current context came from push and still carries the link to its original.
	 */
	public static boolean isPusshed() {
		Map valueMap = getClientContext().getContextValueMap();
		synchronized(valueMap) {
			return valueMap.containsKey(ORIGINAL_CONTEXT );
		}
	}
	
	/**
	 * creates a new context based on the current one.
	 */
	public static ClientContext push() {
		// The new context is returned but not activated; callers pass it to activateContext so
		// that pop can later find the link. Example: with A active, push gives B holding A, and
		// after B is activated, pop makes A current again.
		ClientContext originalContext = getClientContext();
		ClientContext context = null;
		if (originalContext != null) {
			context = new ClientContext(originalContext);
			context.setContextValue(ORIGINAL_CONTEXT, originalContext);
		} else {
			context = new ClientContext();
		}
		return context;
	}
	
	public static ClientContext pop() {
		ClientContext currentContext = getClientContext();
		ClientContext originalContext = (ClientContext)currentContext.getContextValue(ORIGINAL_CONTEXT);
		// A context without the link leaves pop changing nothing, so it just returns the current
		// context.
		if (originalContext != null) {
			activateContext(originalContext);
		}
		return getClientContext();
	}
}
