/*
 * Web module base that takes all behaviour from ClientModuleAdapter unchanged.
 */
package com.braritro.framework.web.base;

import com.braritro.framework.client.impl.ClientModuleAdapter;

public abstract class WebUIModuleAdapter extends ClientModuleAdapter implements WebUIModule
{

}
