/*
 * Response describing one lease's id, IP, MAC and service id, plus an ordered list of state text
 * lines appended through addLeaseStateText.
 */
package com.braritro.powerpro.lan.mserver;

import java.util.ArrayList;

public class LeaseStateResponse extends GatewayResponse {
    private Integer leaseId;
    private String ip;
    private String mac;
    private Integer serviceId;
    private ArrayList<String> leaseStateText = new ArrayList<String>();
    
    public LeaseStateResponse(Integer leaseId) {
        this.leaseId = leaseId;
    }
    
    public Integer getLeaseId() {
        return leaseId;
    }
    
    public void setLeaseId(Integer leaseId) {
        this.leaseId = leaseId;
    }
    
    public void setMac(String mac) {
        this.mac = mac;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }
    
    public ArrayList<String> getLeaseStateText() {
        // Returns a copy, so changing the returned list does not affect this response; lines can
        // only be added through addLeaseStateText.
        return new ArrayList<String>(leaseStateText);
    }
    
    public String getMac() {
        return mac;
    }
    
    public String getIp() {
        return ip;
    }
    
    public Integer getServiceId() {
        return serviceId;
    }
    
    public void addLeaseStateText(String text) {
        // Null text is dropped, so the list never holds null entries.
        if (text != null) {
            leaseStateText.add(text);
        }
    }
}
