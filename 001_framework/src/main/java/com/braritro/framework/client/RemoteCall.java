/*
 * Runs a remote operation through performRemoteCall, which always has the session manager release
 * its managers afterwards. An AccessException is also passed to releaseManagers before it is
 * rethrown.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.base.ClientApplication;

import java.rmi.AccessException;

public abstract class RemoteCall<T> {
	
	public abstract T perform() throws Exception;
	
	public static <T> T performRemoteCall(RemoteCall<T> callObject) throws Exception {
		try {
			return callObject.perform();
		} catch (AccessException ex) {
			ClientApplication.getSessionManager().releaseManagers(callObject, ex);
			throw ex;
		} finally {
			ClientApplication.getSessionManager().releaseManagers(callObject);
		}
		
	}

}
