/*
 * Selects which arping command syntax ArpPingThread builds.
 */
package com.braritro.powerpro.gateway.arpping;

public enum ArpingType {
	IPUTILS,
	DEBIAN
}
