/*
 * Supplies the loader that DTOLoaderBase.getLoader hands out, and releases it when
 * DTOLoaderBase.clear is called.
 */
package com.braritro.framework.client;

public interface DTOLoaderFactory
{

    DTOLoaderBase getLoader();

    void releaseLoader();
}
