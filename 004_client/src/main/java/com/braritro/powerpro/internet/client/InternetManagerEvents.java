/*
 * Holds one event name constant whose value matches its name.
 */
package com.braritro.powerpro.internet.client;

public interface InternetManagerEvents {
	public static final String BEFORE_GENERATE_DHCP = "BEFORE_GENERATE_DHCP";
}
