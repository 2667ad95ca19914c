package com.braritro.framework.client.base;

/**
 * base of application
 */
public abstract class ClientApplication {
    private SessionManager sessionManager;

    /**
     * @param sessionManager the session manager.
     */
    protected ClientApplication(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * @return the application instance.
     */
    protected static ClientApplication getCurrentInstance() {
        // The instance is resolved through ClientApplicationFactory on every call, so setFactory
        // must run first.
        return ClientApplicationFactory.getClientApplication();
    }

    /**
     * @return the session manager
     */
    public static SessionManager getSessionManager() {
        // Static access returns the session manager of whichever instance the factory supplies.
        return getCurrentInstance().sessionManager;
    }

    /**
     * @return session manager
     */
    protected SessionManager getAppSessionManager() {
        return sessionManager;
    }

    /**
     * starting application
     *
     * @throws InitializationException throws if something got wrong
     */
    public abstract void startApplication() throws InitializationException;
}
