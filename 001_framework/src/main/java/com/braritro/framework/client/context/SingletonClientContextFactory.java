/*
 * Shares one ClientContext among all threads, starting with the locale given to the constructor;
 * activating a context swaps that shared instance for every caller.
 */
package com.braritro.framework.client.context;

import java.util.Locale;

public class SingletonClientContextFactory extends ClientContextFactory {
	
	private ClientContext context = new ClientContext();
	
	/**
	 * Creates the factory with one single context using the given locale.
	 */
	public SingletonClientContextFactory(Locale locale) {
		context.setLocale(locale);
	}

	@Override
	protected synchronized ClientContext getClientContextIntance() {
		return context;
	}

	@Override
	protected void activateClientContextInstance(ClientContext instance) {
		this.context = instance;
	}

}
