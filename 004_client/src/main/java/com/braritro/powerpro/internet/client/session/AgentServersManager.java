/*
 * Remote EJB interface for registering JMS temporary queues and asking for device activity by host
 * name. addTempQueue returns the Integer index that removeTempQueue and updateTempQueue then take.
 */
package com.braritro.powerpro.internet.client.session;

import com.braritro.powerpro.PowerProException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.jms.TemporaryQueue;

public interface AgentServersManager extends EJBObject
{
	public Integer addTempQueue(TemporaryQueue tQueue) throws PowerProException, RemoteException;

	public void removeTempQueue(Integer queueIndex) throws PowerProException, RemoteException;

	public void updateTempQueue(Integer queueIndex) throws PowerProException, RemoteException;

	public void getDeviceActivity(String hostName) throws Exception, RemoteException;

}
