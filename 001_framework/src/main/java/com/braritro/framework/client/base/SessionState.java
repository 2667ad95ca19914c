/*
 * Named stages of a session, declared in order from Login to Exiting.
 */
package com.braritro.framework.client.base;

public enum SessionState {
	Login,
	Initializing,
	Working,
	Loggin_Off,
	Exiting
}
