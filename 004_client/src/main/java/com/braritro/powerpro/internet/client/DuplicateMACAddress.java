/*
 * An exception that carries the clashing MAC address. The address is passed to the
 * BrariTroException constructor and kept for getMacAddress.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.exception.BrariTroException;

public class DuplicateMACAddress extends BrariTroException {
	
	private String macAddress;

	public DuplicateMACAddress(String macAddress) {
		super(macAddress);
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

}
