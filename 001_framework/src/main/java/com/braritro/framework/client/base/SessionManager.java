/*
 * Client session contract that joins Manager and SessionCache and is itself Serializable. It
 * covers login, relogin, logoff and exit, a JNDI naming context, and lookup of managers by JNDI
 * name. It also keeps registries of operations and workareas by name, with listeners that are told
 * of registrations. The remaining members cover security checks per module, reports of lost,
 * restored or closed connections, session listeners, and the current SessionState.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.ConnectionProperties;

import java.io.Serializable;
import java.rmi.AccessException;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

public interface SessionManager extends Serializable, Manager, SessionCache {
	void initialize() throws InitializationException;

	Object getLoggedEntity();

	Context getNamingContext() throws NamingException;

	void closeNamingContext() throws NamingException;

	ConnectionProperties getConnectionProperties();

	void logoff();

	void exit() throws Exception;

	SessionState getSessionState();

	/**
	 * Returns a boolean that reports the outcome of registering the operation under the given
	 * name.
	 */
	boolean registerOperation(String inName, Operation inOperation);

	void registerWorkarea(String inName, ClientWorkArea inClientWorkarea);

	void overrideOperation(String inName, Operation inNewOperation);

	Operation getRegisterOperation(String inName);

	ClientWorkArea getClientWorkarea(String inName);

	void addOperationRegiterListener(OperationRegisterListener inListener);

	void removeOperationRegiterListener(OperationRegisterListener inListener);

	/**
	 * Looks up a manager by JNDI name with a configuration object; checkForManager takes the same
	 * kind of name.
	 */
	Object getManager(String inJndi, Object inConfiguration) throws Exception;

	void releaseManagers(Object inException) throws Exception;

	void releaseManagers(Object inException, AccessException inNewException) throws Exception;

	boolean checkForManager(String inJndi);

	/**
	 * The password is passed as a char array rather than a String.
	 */
	void login(String inName, char[] inPassword, Object inLoggedEntity) throws Exception;

	void relogin(char[] inOldPasswordHash);

	String[] getKeys(String[] inIds);

	public <V> Set<V> getValues(String[] ids);

	boolean isOperationAllowedBySecurity(ClientModule inModule, String inOperationName);

	void addSessionManagerListener(SessionManagerListener inListener);

	void removeSessionManagerListener(SessionManagerListener inListener);

	boolean isWorkareaAllowedBySecurity(ClientModule inModule, String inIds);

	void processException(Throwable inThrowable);

	void connectionLost();

	void connectionRestored();

	boolean connectionClosed();
}
