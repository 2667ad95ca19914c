/*
 * Request carrying one lease's id, static IP, MAC, service id and row identifier. It has only the
 * default constructor, so every field is null until its setter is called.
 */
package com.braritro.powerpro.lan.mserver;

public class StaticLeaseUpdate extends GatewayRequest {
    private Long leaseId;
    private String staticIp; 
    private String mac;
    private Integer serviceId;
    private String rowIdentifier;
    
    public Long getLeaseId() {
        return leaseId;
    }
    public String getStaticIp() {
        return staticIp;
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
    public void setLeaseId(Long leaseId) {
        this.leaseId = leaseId;
    }
    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }
    /**
     * The MAC is stored as given, with no case change and no null check.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }
    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }
    public void setRowIdentifier(String rowIdentifier) {
        this.rowIdentifier = rowIdentifier;
    }
}
