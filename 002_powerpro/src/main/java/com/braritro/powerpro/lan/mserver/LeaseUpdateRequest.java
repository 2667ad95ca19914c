/*
 * Holds a list of LeaseDetails and a list of FlowNetwork entries, both starting empty.
 */
package com.braritro.powerpro.lan.mserver;

import java.util.ArrayList;

public class LeaseUpdateRequest extends GatewayResponse {
    private ArrayList<LeaseDetails> leaseList = new ArrayList<LeaseDetails>();
    private ArrayList<FlowNetwork> leaseNetworks  = new ArrayList<FlowNetwork>();
    public LeaseUpdateRequest() {}
    
    
    public void setLeaseList(ArrayList<LeaseDetails> leaseList) {
        this.leaseList = leaseList;
    }
    public void setLeaseNetworks(ArrayList<FlowNetwork> leaseNetworks) {
        this.leaseNetworks = leaseNetworks;
    }
    /**
     * Getters return the stored lists themselves, so a caller's changes alter this object; setters
     * replace them with the caller's lists, which may be null.
     */
    public ArrayList<LeaseDetails> getLeaseList() {
        return leaseList;
    }
    public ArrayList<FlowNetwork> getLeaseNetworks() {
        return leaseNetworks;
    }
}
