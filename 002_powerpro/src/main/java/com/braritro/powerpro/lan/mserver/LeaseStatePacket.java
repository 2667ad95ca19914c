/*
 * Request identifying a lease either by its id or by an IP and MAC pair, depending on which
 * constructor is used; the other fields stay null.
 */
package com.braritro.powerpro.lan.mserver;

public class LeaseStatePacket extends GatewayRequest {
    private Long leaseId;
    private String ipAddress;
    private String mac;
    
    public LeaseStatePacket(Long leaseId) {
        this.leaseId = leaseId;
    }
    
    public LeaseStatePacket(String ipAddress, String mac) {
        this.ipAddress = ipAddress;
        // The MAC is upper-cased here but not in setMac, so values set later keep their case.
        this.mac = (mac != null)? mac.toUpperCase(): null;
    }

    public Long getLeaseId() {
        return leaseId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMac() {
        return mac;
    }

    public void setLeaseId(Long leaseId) {
        this.leaseId = leaseId;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

}
