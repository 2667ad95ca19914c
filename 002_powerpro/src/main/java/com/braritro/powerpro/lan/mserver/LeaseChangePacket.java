/*
 * Request object carrying a lease id plus an optional replacement lease id, service id and row
 * identifier. Only the current lease id is set by the constructor, so the other three stay null
 * until their setters are called.
 */
package com.braritro.powerpro.lan.mserver;

public class LeaseChangePacket extends GatewayRequest {
    private Long leaseId;
    /**
     * Stays null unless setNewLeaseId is called, because the constructor never sets it.
     */
    private Long newLeaseId;
    private Integer serviceId;
    private String  rowIdentifier;
    
    public LeaseChangePacket(Long leaseId) {
        this.leaseId = leaseId;
    }
    
    public void setLeaseId(Long leaseId) {
        this.leaseId = leaseId;
    }
    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }
    public void setRowIdentifier(String rowIdentifier) {
        this.rowIdentifier = rowIdentifier;
    }
    public void setNewLeaseId(Long newLeaseId) {
        this.newLeaseId = newLeaseId;
    }
    public Long getLeaseId() {
        return leaseId;
    }
    public Integer getServiceId() {
        return serviceId;
    }
    public String getRowIdentifier() {
        return rowIdentifier;
    }
    public Long getNewLeaseId() {
        return newLeaseId;
    }
}
