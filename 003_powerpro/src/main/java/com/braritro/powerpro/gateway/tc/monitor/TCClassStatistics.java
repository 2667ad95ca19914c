package com.braritro.powerpro.gateway.tc.monitor;

/**
 * The class is used to hold counters for each TC class
 * 
 */
public class TCClassStatistics {
	/**
	 * Holds the byte and packet counters of one class, read from tc and keyed by handle.
	 */
	private long bytes;
	private long packets;
	private String handle;

	public TCClassStatistics(long bytes, long packets, String handle) {
		this.bytes = bytes;
		this.packets = packets;
		this.handle = handle;
	}

	public long getBytes() {
		return bytes;
	}

	public String getHandle() {
		return handle;
	}

	public long getPackets() {
		return packets;
	}
}
