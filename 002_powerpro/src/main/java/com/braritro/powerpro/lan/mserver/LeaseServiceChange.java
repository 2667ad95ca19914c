/*
 * Request that pairs a service id and marker id with a list of FlowNetwork subnets, which
 * appendSubnets fills from text in prefix or dotted-mask form.
 */
package com.braritro.powerpro.lan.mserver;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;

import java.util.ArrayList;
import java.util.Collection;

public class LeaseServiceChange extends GatewayRequest {
    private Integer serviceId;
    private Long markerId;
    private ArrayList<FlowNetwork> subnets = new ArrayList<FlowNetwork>();
    
    public void appendSubnets(Collection<String> subnetsCollection) throws InvalidIPFormatException {
        if (subnetsCollection != null) {
            for(String subnet : subnetsCollection) {
                String[] networkParts = subnet.split("/");
                if(networkParts.length != 2)
                    continue;
                int maskBits = 0;
                // A dot marks a dotted mask, which IPUtils converts; otherwise the part is a
                // prefix length, and a non-numeric one throws NumberFormatException, leaving
                // earlier entries already added.
                if(networkParts[1].contains(".")) {
                    maskBits = IPUtils.calcualateMaskFields(IPUtils.ipStringToLong(networkParts[0]), IPUtils.ipStringToLong(networkParts[1]));
                }
                else {
                    maskBits = Integer.parseInt(networkParts[1]);
                }
                subnets.add(new FlowNetwork(networkParts[0], maskBits));
            }
        }
    }
    
    public LeaseServiceChange(Integer serviceId, Long markerId) {
        this.serviceId = serviceId;
        this.markerId = markerId;
    }
    
    public Integer getServiceId() {
        return serviceId;
    }
    
    public void setMarkerId(Long markerId) {
        this.markerId = markerId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public void setSubnets(ArrayList<FlowNetwork> subnets) {
        this.subnets = subnets;
    }

    public Long getMarkerId() {
        return markerId;
    }

    public ArrayList<FlowNetwork> getSubnets() {
        return subnets;
    }
}
