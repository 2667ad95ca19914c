/*
 * EJB home interface with its lookup name in JNDI; create returns a MibsParserManager remote
 * reference.
 */
package com.braritro.powerpro.internet.client.session;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MibsParserManagerHome extends EJBHome
{
	public static final String JNDI = "MibsParserManager";

	public MibsParserManager create() throws CreateException, RemoteException;
}
