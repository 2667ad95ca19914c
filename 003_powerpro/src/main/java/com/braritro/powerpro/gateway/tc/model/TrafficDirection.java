package com.braritro.powerpro.gateway.tc.model;

/**
 * UPLOAD filters match the source address and DOWNLOAD filters the destination; their codes are 1
 * and 2.
 */
public enum TrafficDirection {

	/**
	 * Indicates the direction of the traffic. UPLOAD is from the client to the server, DOWNLOAD is from server to client
	 *
	 */
	UPLOAD(1),
	DOWNLOAD(2);

	private int direction;

	private TrafficDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}
}
