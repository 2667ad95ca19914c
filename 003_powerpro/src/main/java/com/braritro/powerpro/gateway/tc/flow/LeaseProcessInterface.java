/*
 * Callback that TCFlow.processLeases calls with a lease marker id and the class of each of that
 * lease's filters.
 */
package com.braritro.powerpro.gateway.tc.flow;

import com.braritro.powerpro.gateway.tc.model.TCClass;

public interface LeaseProcessInterface {
	public void processClass(Long markerId, TCClass tcClass);
}
