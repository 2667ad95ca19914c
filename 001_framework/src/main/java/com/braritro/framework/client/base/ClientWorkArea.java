package com.braritro.framework.client.base;

/**
 * interface to  represents work area, panel, screen or special dialog and ....
 *
 */
public interface ClientWorkArea {
    /**
     * clean interface.
     */
    void clean();

    /**
     * @return result of initialization requirements, include loading configuration, initializing components and ....
     */
    boolean initializeRequirements();

    /**
     * @param modulClass class
     * @param <T>        work area type
     * @return a new instance of result.
     */
    public <T extends ClientWorkArea> T getRealInstance(Class<T> modulClass);
}
