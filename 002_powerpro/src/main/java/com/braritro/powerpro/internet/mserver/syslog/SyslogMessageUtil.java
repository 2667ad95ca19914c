package com.braritro.powerpro.internet.mserver.syslog;

/**
 *
 * This class is responsable for dealing with syslog messages.
 *
 *
 */
public class SyslogMessageUtil {
    /** tag for packet time stamp */
    public static final String PACKET_TIMESTAMP = "PACKET_TIMESTAMP";
    /** Device Type Tag **/
    public static final String DEVICE_TYPE = "DEVICE_TYPE";
    /** property denoting devices ip */
    public static final String DEVICE_IP = "ip:";
    /** property denoting devices mac */
    public static final String DEVICE_MAC = "mac:";
    /** property denoting devices cm */
    public static final String DEVICE_CM = "cm:";
    /** property denoting devices ddns name */
    public final static String DEVICE_DDNS = "ddns_name:";
    /** property denoting devices lease time */
    public static final String LEASE_TIME = "lease-time:";
    /** device type value for a host */
    public static final String DEVICE_TYPE_HOST = "[host]";
    /** device type value for a modem */
    public static final String DEVICE_TYPE_MODEM = "[modem]";
    
    
}
