/*
 * EJB home whose create returns a LoggerManager; JNDI holds the name to look it up under.
 */
package com.braritro.framework.logger.client.session;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LoggerManagerHome extends EJBHome {
	public static final String JNDI = "LoggerManager";

	public LoggerManager create() throws CreateException, RemoteException;
}
