/*
 * Serializable record of one lease: its id, row identifier, MAC address, IP address and service
 * id. All five are supplied together by the constructor and can be replaced one by one through
 * setters.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;

/**
 * Being Serializable, every field must stay serializable; the five current fields are boxed
 * numbers or strings, which are.
 */
public class LeaseDetails implements Serializable{
    private Long leaseId;
    private String rowIdentifier;
    private String mac;
    private String ip;
    private Integer serviceId;
    
    /**
     * Stores each argument exactly as passed, with no null checks and no case normalisation of the
     * MAC.
     */
    public LeaseDetails(Long leaseId, String rowIdentifier, String mac, String ip, Integer serviceId) {
        this.leaseId = leaseId;
        this.rowIdentifier = rowIdentifier;
        this.mac = mac;
        this.ip = ip;
        this.serviceId = serviceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRowIdentifier(String rowIdentifier) {
        this.rowIdentifier = rowIdentifier;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setLeaseId(Long leaseId) {
        this.leaseId = leaseId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Long getLeaseId() {
        return leaseId;
    }

    public String getMac() {
        return mac;
    }

    public String getRowIdentifier() {
        return rowIdentifier;
    }

    public Integer getServiceId() {
        return serviceId;
    }
}
