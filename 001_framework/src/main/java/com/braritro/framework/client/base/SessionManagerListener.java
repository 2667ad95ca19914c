/*
 * Called after a session manager initializes and before it is finalized.
 */
package com.braritro.framework.client.base;

public interface SessionManagerListener {
	void afterSessionInitialization(SessionManager inSessionManager);

	void beforeSessionFinalization(SessionManager inSessionManager);
}
