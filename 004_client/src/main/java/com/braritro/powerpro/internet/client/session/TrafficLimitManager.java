/*
 * Remote EJB interface that returns the current traffic account of a row, found by its row
 * identifier.
 */
package com.braritro.powerpro.internet.client.session;

import com.braritro.powerpro.internet.client.dto.TrafficRowAccountDTO;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TrafficLimitManager extends EJBObject {

  public TrafficRowAccountDTO getCurrentTrafficAccount(String rowIdentifier) throws RemoteException;

}
