package com.braritro.framework.web.base;

import com.braritro.framework.client.base.ClientWorkArea;

/**
 * Interface must be implemented by [client] modules workarea implementation.
 */
public interface WebClientWorkarea extends ClientWorkArea {

	/**
	 * Returns the URL of the resource that is loaded within the workarea.
	 */
	public String getWorkareaURL();
}
