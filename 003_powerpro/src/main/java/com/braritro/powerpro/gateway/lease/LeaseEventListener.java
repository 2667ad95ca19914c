/*
 * Callbacks through which lease activations, releases and batch activations reach a listener, plus
 * a per-lease state query.
 */
package com.braritro.powerpro.gateway.lease;

import java.util.ArrayList;

public interface LeaseEventListener {
	public void activated(final Lease lease);

	public void released(Lease lease);

	public void activated(final ArrayList<Lease> leases);
	
	public ArrayList<String> state(final Lease lease);
}
