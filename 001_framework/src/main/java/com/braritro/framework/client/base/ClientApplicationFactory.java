/*
 * A single static factory supplies the ClientApplication instance. getClientApplication delegates
 * to it, so setFactory must be called first, because the field starts null.
 */
package com.braritro.framework.client.base;

/**
 * for use factory pattern.
 *
 */
public abstract class ClientApplicationFactory {
    private static ClientApplicationFactory factory;

    /**
     * @return object instance.
     */
    public static ClientApplication getClientApplication() {
        return factory.getClientApplicationInstance();
    }

    /**
     * @param factory factory
     */
    public static void setFactory(final ClientApplicationFactory factory) {
        ClientApplicationFactory.factory = factory;
    }

    protected abstract ClientApplication getClientApplicationInstance();
}
