/*
 * String names for four SNMP value types: integer, string, IP address and hex string.
 */
package com.braritro.powerpro.internet.client;

public class SNMPObjectTypes {
	
	public static final String MIB_TYPE_Integer="Integer"; //$NON-NLS-1$
	public static final String MIB_TYPE_String="String";	 //$NON-NLS-1$
	public static final String MIB_TYPE_IPAddress="IPAddress";	 //$NON-NLS-1$
	public static final String MIB_TYPE_HexString="HexString";	 //$NON-NLS-1$
	
}
