/*
 * Gateway request carrying a lease update made of a lease id, IP address, MAC, service id, row
 * identifier and timeout, set either all at once by the six-argument constructor or one by one
 * through the setters.
 */
package com.braritro.powerpro.lan.mserver;

public class DynamicLeaseUpdate extends GatewayRequest {
    private Long leaseId;
    private String mac;
    private Integer serviceId;
    private String rowIdentifier;
    private String ipAddress;
    /**
     * A primitive long, so it reads 0 when only the no-argument constructor is used, while the
     * boxed fields read null.
     */
    private long timeOut;
	public DynamicLeaseUpdate() {

	}
	/**
	 * Argument order differs from field order: ipAddress comes second, before mac.
	 */
	public DynamicLeaseUpdate(Long leaseId, String ipAddress, String mac, Integer serviceId, String rowIdentifier, long timeOut) {
		this.leaseId = leaseId;
		this.ipAddress = ipAddress;
		this.mac = mac;
		this.serviceId = serviceId;
		this.rowIdentifier = rowIdentifier;
		this.timeOut = timeOut;
	}
	public Long getLeaseId() {
		return leaseId;
	}

	public String getMac() {
		return mac;
	}
	public Integer getServiceId() {
		return serviceId;
	}
	public String getRowIdentifier() {
		return rowIdentifier;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public long getTimeOut() {
		return timeOut;
	}
	public void setLeaseId(Long leaseId) {
		this.leaseId = leaseId;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	public void setRowIdentifier(String rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

}
