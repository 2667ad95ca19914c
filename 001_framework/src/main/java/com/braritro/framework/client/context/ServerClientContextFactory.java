/*
 * Keeps one ClientContext per thread, so activating a context affects only the calling thread. A
 * thread's first read creates a context with account 0 and the JVM default locale.
 */
package com.braritro.framework.client.context;

import java.util.Locale;

public class ServerClientContextFactory extends ClientContextFactory {
	@Override
	protected void activateClientContextInstance(ClientContext instance) {
		threadClientContext.set(instance);
	}

	@Override
	protected ClientContext getClientContextIntance() {
		return threadClientContext.get();
	}

	/**
	 * Context instance per thread.
	 */
	private ThreadLocal<ClientContext> threadClientContext = new ThreadLocal<ClientContext>() {
		protected ClientContext initialValue() {
			ClientContext ctx = new ClientContext();
			ctx.setAccount(new Integer(0));
			ctx.setLocale(Locale.getDefault());
			return ctx;
		};
	};	
}
