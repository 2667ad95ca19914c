/*
 * EJB home interface with its lookup name held in JNDI; create returns an AgentServersManager
 * remote reference.
 */
package com.braritro.powerpro.internet.client.session;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AgentServersManagerHome extends EJBHome
{
	public static final String JNDI = "AgentServersManager";

	public AgentServersManager create() throws CreateException, RemoteException;
}
