/*
 * Pairs a row identifier and a service id with a mutable list of active leases. equals and
 * hashCode use only the pair and ignore the leases. Both dereference rowIdentifier, so it must be
 * set before a binding goes into a hash collection, and changing either field afterwards changes
 * its hash.
 */
package com.braritro.powerpro.gateway.lease;

import java.util.ArrayList;

public class ServiceBinding {
	private String rowIdentifier;

	private int serviceId;

	private ArrayList<Lease> activeLeases = new ArrayList<Lease>();

	public ServiceBinding() {
	}

	public ServiceBinding(final String rowIdentifier, final int serviceId) {
		this.rowIdentifier = rowIdentifier;
		this.serviceId = serviceId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServiceBinding) {
			ServiceBinding that = (ServiceBinding) obj;
			if (this.rowIdentifier.equals(that.rowIdentifier) && this.serviceId == that.serviceId) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<Lease> getActiveLeases() {
		return activeLeases;
	}

	public String getRowIdentifier() {
		return rowIdentifier;
	}

	public int getServiceId() {
		return serviceId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Example: a row hash of h and a service id of 2 give h*17 + 34 + 37.
		return this.rowIdentifier.hashCode() * 17 + this.serviceId * 17 + 37;
	}

	public void setRowIdentifier(final String rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	public void setServiceId(final int serviceId) {
		this.serviceId = serviceId;
	}
}
