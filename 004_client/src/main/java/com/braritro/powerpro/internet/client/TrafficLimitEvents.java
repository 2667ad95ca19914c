/*
 * Holds one event name constant with the value TrafficReport.
 */
package com.braritro.powerpro.internet.client;

public class TrafficLimitEvents {
	
	public static final String TRAFFIC_REPORT = "TrafficReport";

}
