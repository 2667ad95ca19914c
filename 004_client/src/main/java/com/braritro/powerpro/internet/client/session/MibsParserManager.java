/*
 * Remote EJB interface for the MIB store. Callers upload and remove MIB modules, read back the
 * modules and the object tree, rebuild with makeMibs, and query MIB objects by device class.
 * Upload and removal can fail with MibParserException in addition to PowerProException and
 * RemoteException.
 */
package com.braritro.powerpro.internet.client.session;

import com.braritro.framework.client.base.DTOList;
import com.braritro.powerpro.PowerProException;
import com.braritro.powerpro.internet.client.dto.MibUnitDto;
import com.braritro.powerpro.internet.client.exception.MibParserException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface MibsParserManager extends EJBObject
{
	public Collection getMibs() throws PowerProException, RemoteException;

	public ArrayList getMibObjectTree() throws PowerProException, RemoteException;

	/**
	 * The MIB content arrives as one byte array together with an array of file names.
	 */
	public MibUnitDto putMib(byte[] mibData, String[] filenames) throws PowerProException,
		MibParserException, RemoteException;

	public void makeMibs() throws PowerProException, RemoteException;
	public DTOList getMibObjectsForDeviceClass(java.lang.String deviceClass) 
		throws PowerProException, RemoteException;

	/**
	 * Removes a mib
	 *
	 * @param mib MibUnitDto
	 * @return boolean
	 * @throws PowerProException
	 * @throws MibParserException
	 * @throws RemoteException
	 */
	public boolean removeMib(MibUnitDto mib)
		throws PowerProException, MibParserException, RemoteException;
}
