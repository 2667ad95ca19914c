/*
 * Value object for an IP network address string and a mask bit count, usable as a hash key, as in
 * the network map of FlowDescriptor.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;

/**
 * 
 * An IP network/mask
 * 
 */
public class FlowNetwork implements Serializable {
	private String networkAddress;
	private int maskBits;
	
	public FlowNetwork() {

	}

	public FlowNetwork(String networkAddress, int maskBits) {
		this.networkAddress = networkAddress;
		this.maskBits = maskBits;
	}

	@Override
	public int hashCode() {
		return 37 + networkAddress.hashCode() * 17 + (maskBits * 17);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FlowNetwork) {
			FlowNetwork that = (FlowNetwork) obj;
			return that.networkAddress.equals(this.networkAddress) && (that.maskBits == this.maskBits) ;
		}
		return false;
	}

	public int getMaskBits() {
		return maskBits;
	}

	public void setNetworkAddress(String networkAddress) {
		this.networkAddress = networkAddress;
	}

	public void setMaskBits(int maskBits) {
		this.maskBits = maskBits;
	}

	public String getNetworkAddress() {
		return networkAddress;
	}
}
