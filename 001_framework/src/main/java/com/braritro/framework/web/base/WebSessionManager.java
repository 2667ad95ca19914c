/*
 * Session manager that can also hand out web operations looked up by a string key.
 */
package com.braritro.framework.web.base;

import com.braritro.framework.client.base.SessionManager;

public interface WebSessionManager extends SessionManager {

	public WebOperation getRegisterWebOperation(String workareaId);

}
