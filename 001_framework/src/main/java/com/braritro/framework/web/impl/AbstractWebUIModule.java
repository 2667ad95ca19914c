/*
 * Web module base that accepts only workarea types implementing WebClientWorkarea and gives
 * operation-initialized notifications no effect; workarea instances are still built by
 * ClientModuleAdapter.
 */
package com.braritro.framework.web.impl;

import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.impl.ClientModuleAdapter;
import com.braritro.framework.web.base.WebClientWorkarea;
import com.braritro.framework.web.base.WebUIModule;

public abstract class AbstractWebUIModule extends ClientModuleAdapter implements WebUIModule
{

	@Override
	public void operationInitialized(Operation op)
	{
	}

	/**
	 * Returns false for any workarea class that does not implement WebClientWorkarea, for example
	 * a plain ClientWorkArea type.
	 */
	@Override
	protected boolean checkWorkarea(Class<? extends ClientWorkArea> workAreaType)
	{

		return WebClientWorkarea.class.isAssignableFrom(workAreaType);
	}

	@Override
	protected ClientWorkArea createWorkareInstance(Class<? extends ClientWorkArea> workAreaType)
			throws Exception
	{
		if (checkWorkarea(workAreaType)) {
		}

		return super.createWorkareInstance(workAreaType);
	}
}
