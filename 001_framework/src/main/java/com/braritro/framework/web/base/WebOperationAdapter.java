/*
 * Web-side operation base that hands listener registration and event firing to OperationAdapter,
 * only narrowing the listener parameters to WebOperationListener so that callers of the
 * WebOperation interface can add only web listeners.
 */
package com.braritro.framework.web.base;

import com.braritro.framework.client.base.PerformResult;
import com.braritro.framework.client.exception.PerformRollbackException;
import com.braritro.framework.client.impl.OperationAdapter;

public abstract class WebOperationAdapter extends OperationAdapter implements WebOperation {

	protected WebOperationAdapter() {
		super();
	}

	public void addOperationListener(WebOperationListener listener) {
		super.addOperationListener(listener);
	}

	public void removeOperationListener(WebOperationListener listener) {
		super.removeOperationListener(listener);
	}

	/**
	 * Final, so subclasses keep the inherited firing behaviour; the result from the parent is
	 * passed back unchanged.
	 */
	protected final Object fireOperationInvoked() throws Exception
	{
		Object result = super.fireOperationInvoked();

		return result;
	}

	protected final void fireOperationPerformed(PerformResult performResult)
	throws PerformRollbackException {

		super.fireOperationPerformed(performResult);
	}

}
