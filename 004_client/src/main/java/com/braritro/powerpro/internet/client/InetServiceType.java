/*
 * Lists the service kinds, with the unknown kind first at ordinal zero.
 */
package com.braritro.powerpro.internet.client;

/**
 * Denotes the InetServiceType
 *
 */
public enum InetServiceType {
	INET_TYPE_UNKNOWN,
	INET_TYPE_LAN,	
	INET_TYPE_CABLETV,
	INET_TYPE_VLAN
}
