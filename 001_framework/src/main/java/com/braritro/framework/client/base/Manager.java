/*
 * Contract for components, with hooks around component initialization plus checks for closing and
 * clearing the session.
 */
package com.braritro.framework.client.base;

public interface Manager {
    public void preComponentInit() throws InitializationException;
    public void postComponentInit() throws InitializationException;
    public boolean canCloseSession();
    public void clearSession() throws Exception;
}
