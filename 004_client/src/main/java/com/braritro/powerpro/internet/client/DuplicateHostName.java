/*
 * A checked exception that carries the clashing host name, which also serves as its message.
 */
package com.braritro.powerpro.internet.client;

public class DuplicateHostName extends Exception{
	
	private String hostName;

	public DuplicateHostName(String hostName) {
		super(hostName);
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

}
