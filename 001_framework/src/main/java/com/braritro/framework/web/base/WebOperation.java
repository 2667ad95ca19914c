/*
 * Operation type for the web layer, whose listeners must be WebOperationListener instances.
 */
package com.braritro.framework.web.base;

import com.braritro.framework.client.base.Operation;

public interface WebOperation extends Operation {

	public void addOperationListener(WebOperationListener listener);

	public void removeOperationListener(WebOperationListener listener);
}
