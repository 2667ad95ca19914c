package com.braritro.framework.client.base;

/**
 * this interface represents the module in client side.
 *
 */
public interface ClientModule {
    /**
     * clean all resource.
     */
    void clean();

    /**
     * setting the property to value.
     *
     * @param propertyName property name
     * @param value        object value
     */
    void setProperty(String propertyName, Object value);

    /**
     * getting the property value.
     *
     * @param propertyName property name
     * @return result
     */
    Object getProperty(String propertyName);

    /**
     * @throws InitializationException exception if something got wrong.
     */
    void beginInitialization() throws InitializationException;

    /**
     * initialize operations list.
     *
     * @return operation list result.
     * @throws InitializationException exception if something got wrong.
     */
    boolean initializeOperations() throws InitializationException;

    /**
     * initialize work areas list.
     *
     * @return result
     * @throws InitializationException exception if something got wrong.
     */
    boolean initializeWorkareas() throws InitializationException;

    /**
     * finalizing initialization.
     *
     * @throws InitializationException exception if something got wrong.
     */
    void finalizeInitialization() throws InitializationException;

    /**
     * @return array of operations
     */
    public Class<? extends Operation>[] getOperations();

    /**
     * @return array of workareas.
     */
    public Class<? extends ClientWorkArea>[] getWorkAreas();

}
