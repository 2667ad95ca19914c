package com.braritro.framework.web.base;

import com.braritro.framework.client.base.ClientModule;

/**
 * Interface to be implemented by all concrete [client] modules to be used within
 * the Web framework.
 */
public interface WebUIModule extends ClientModule {

}
