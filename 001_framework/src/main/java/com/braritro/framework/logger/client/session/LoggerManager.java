/*
 * Remote EJB interface, obtained through LoggerManagerHome.create, that manages logger filters as
 * LoggerFilterDTO objects and reads and deletes stored messages: findMessagesByFilter takes a
 * MessageQueryFilter, while getMessageException and removeMessages work on message ids. The list
 * results are raw ArrayList types, so callers cast each element themselves.
 */
package com.braritro.framework.logger.client.session;

import com.braritro.framework.client.exception.FrameworkException;
import com.braritro.framework.logger.client.MessageQueryFilter;
import com.braritro.framework.logger.client.dto.LoggerFilterDTO;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface LoggerManager extends EJBObject {
	public LoggerFilterDTO createLoggerFilter(LoggerFilterDTO loggerFilterDTO) throws FrameworkException, RemoteException;

	public LoggerFilterDTO modifyLoggerFilter(LoggerFilterDTO loggerFilterDTO) throws FrameworkException, RemoteException;

	public void removeLoggerFilter(LoggerFilterDTO loggerFilterDTO) throws FrameworkException, RemoteException;

	public void upgradeLoggerDatabase() throws FrameworkException, RemoteException;

	public ArrayList getAllLoggerFilters() throws FrameworkException, RemoteException;

	public ArrayList getLoggedClassNames() throws FrameworkException, RemoteException;

	public ArrayList findMessagesByFilter(MessageQueryFilter qFilter) throws FrameworkException, RemoteException;

	public String getMessageException(Long id) throws FrameworkException, RemoteException;

	public void removeMessages(ArrayList ids) throws FrameworkException, RemoteException;
}
