/*
 * Gateway response holding three values, a ping response string, the IP address and the lease id
 * it refers to, each with a plain getter and setter; nothing is computed here.
 */
package com.braritro.powerpro.lan.mserver;

/**
 *
 * Gateway response carrying the result of an ARP ping.
 *
 */
public class ArpPingResponse extends GatewayResponse {
	private String pingResponse;
	private String ipAddress;
	private Integer leaseId;
	public String getPingResponse() {
		return pingResponse;
	}
	public Integer getLeaseId() {
		return leaseId;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setPingResponse(String pingResponse) {
		this.pingResponse = pingResponse;
	}

	public void setLeaseId(Integer leaseId) {
		this.leaseId = leaseId;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

}
