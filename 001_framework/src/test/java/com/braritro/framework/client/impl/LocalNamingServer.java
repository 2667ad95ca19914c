/*
 * Runs a JBoss jnp naming server on loopback with ports chosen at start, and hands out client
 * contexts for it; tests create one in setUp and stop it in tearDown.
 */
package com.braritro.framework.client.impl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * A JBoss naming server on a free loopback port, as the application server runs it.
 */
public class LocalNamingServer
{
	private final NamingBeanImpl naming = new NamingBeanImpl();
	private final Main server = new Main();

	public LocalNamingServer() throws Exception
	{
		// These system properties make a plain new InitialContext() anywhere in the JVM use the
		// jnp client factories.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		naming.start();
		server.setNamingInfo(naming);
		// Port 0 for both the naming and RMI ports takes free ports, and getURL reads back the one
		// actually used.
		server.setPort(0);
		server.setRmiPort(0);
		server.setBindAddress("127.0.0.1");
		server.setRmiBindAddress("127.0.0.1");
		server.start();
	}

	public String getURL()
	{
		return "jnp://127.0.0.1:" + server.getPort();
	}

	/** A client context of the server, as a remote client opens it. */
	public Context createContext() throws NamingException
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.NamingContextFactory");
		env.put(Context.PROVIDER_URL, getURL());
		// With discovery off, a client goes only to the given URL and does not search the network
		// for a server.
		env.put("jnp.disableDiscovery", true);
		return new InitialContext(env);
	}

	public void stop()
	{
		// The server is stopped before the naming bean that it serves.
		server.stop();
		naming.stop();
	}
}
