/*
 * A serializable pair of an IP address string and an Integer range id. Both stay null until they
 * are set.
 */
package com.braritro.powerpro.internet.client;

import java.io.Serializable;

public class FreeIPResult implements Serializable{
	
	private String ip;
	private Integer rangeId;
	
	public String getIp() {
		return ip;
	}
	public Integer getRangeId() {
		return rangeId;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setRangeId(Integer rangeId) {
		this.rangeId = rangeId;
	}
}
