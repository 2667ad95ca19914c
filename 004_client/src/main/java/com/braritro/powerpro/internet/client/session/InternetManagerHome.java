/*
 * EJB home interface with its lookup name in JNDI; create returns an InternetManager remote
 * reference.
 */
package com.braritro.powerpro.internet.client.session;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface InternetManagerHome extends EJBHome
{
	public static final String JNDI = "InternetManager";

	public InternetManager create() throws CreateException, RemoteException;
}
