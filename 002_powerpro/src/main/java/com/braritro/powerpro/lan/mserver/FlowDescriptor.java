/*
 * Describes one flow: an id, name and realm, its networks keyed by FlowNetwork, a gateway-wide
 * bandwidth, and per-service and per-row bandwidth maps keyed by Long and String. The maps and the
 * gateway bandwidth start as empty instances, so the getters return non-null values until a setter
 * replaces them, and the getters hand out the live maps, so callers add entries in place. Equality
 * and hashing use only flowId, name, realm and dropUnknownPackets. The marker is transient, so it
 * comes back as 0 after Java deserialization.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;
import java.util.HashMap;

/**
 *
 * Describes a flow: its networks, realm and bandwidth settings
 *
 */
public class FlowDescriptor implements Serializable{
	
    private Integer flowId;

	private String name;
    
	/**
	 * Stored as a primitive int although the constructor, getter and setter use Integer, so
	 * passing a null realm throws NullPointerException on unboxing.
	 */
	private int realm;
    private HashMap<FlowNetwork, String> flowNetworks = new HashMap<FlowNetwork, String>();
    private FlowBandwith gatewayFlowSpeed = new FlowBandwith();
    private HashMap<Long,FlowBandwith> serviceFlowBandwith=new HashMap<Long, FlowBandwith>();
    private HashMap<String,FlowBandwith> rowFlowBandwith=new HashMap<String, FlowBandwith>();
    private boolean localFlow;
    private boolean dropUnknownPackets;
   /**
    * marker value, not serialized
    */
   private transient long marker;
   
   /**
    * A fixed serialVersionUID keeps serialized streams readable across recompiles as long as the
    * fields stay compatible.
    */
   private static final long serialVersionUID = 1L;
    
    public FlowDescriptor(){
    	
    }
    
	/**
	 * Leaves the network and bandwidth maps at their empty defaults; a null gatewayFlowSpeed
	 * replaces the default FlowBandwith.
	 */
	public FlowDescriptor(Integer flowId,
			String name, Integer realm, FlowBandwith gatewayFlowSpeed,boolean localFlow,boolean dropUnknownPackets) {
		
		this.flowId = flowId;
		this.name = name;
		this.realm = realm;
		this.gatewayFlowSpeed = gatewayFlowSpeed;
		this.localFlow = localFlow;
		this.dropUnknownPackets = dropUnknownPackets;
	}
	public HashMap<Long, FlowBandwith> getServiceFlowBandwith() {
		return serviceFlowBandwith;
	}
	public Integer getRealm() {
		return realm;
	}
	public String getName() {
		return name;
	}
	public FlowBandwith getGatewayFlowSpeed() {
		return gatewayFlowSpeed;
	}
	public HashMap<FlowNetwork, String> getFlowNetworks() {
		return flowNetworks;
	}
	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}
	public void setServiceFlowBandwith(HashMap<Long, FlowBandwith> serviceFlowBandwith) {
		this.serviceFlowBandwith = serviceFlowBandwith;
	}
	public void setRealm(Integer realm) {
		this.realm = realm;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setGatewayFlowSpeed(FlowBandwith gatewayFlowSpeed) {
		this.gatewayFlowSpeed = gatewayFlowSpeed;
	}
	/**
	 * Takes a raw HashMap, so the key and value types are not checked at compile time.
	 */
	public void setFlowNetworks(HashMap flowNetworks) {
		this.flowNetworks = flowNetworks;
	}
	public void setLocalFlow(boolean localFlow) {
		this.localFlow = localFlow;
	}
	
	public void setDropUnknownPackets(boolean dropUnknownPackets) {
		this.dropUnknownPackets = dropUnknownPackets;
	}
	
	
	public void setMarker(long marker) {
		this.marker = marker;
	}
	public void setRowFlowBandwith(HashMap<String, FlowBandwith> rowFlowBandwith) {
		this.rowFlowBandwith = rowFlowBandwith;
	}
	public Integer getFlowId() {
		return flowId;
	}
	public boolean isLocalFlow() {
		return localFlow;
	}
	
	

	public boolean isDropUnknownPackets() {
		return dropUnknownPackets;
	}
	public long getMarker() {
		return marker;
	}
	
	
	public HashMap<String, FlowBandwith> getRowFlowBandwith() {
		return rowFlowBandwith;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((flowId == null) ? 0 : flowId.hashCode());
		result = prime * result
		+ ((name == null) ? 0 : name.hashCode());
		// A true flag adds 0 and a false one adds 17, so the two states hash differently.
		result = prime * result + ( dropUnknownPackets? 0:17);
		result = prime * result + realm;
		
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FlowDescriptor other = (FlowDescriptor) obj;
		// Null-safe comparison: two null ids count as equal.
		if (flowId == null) {
			if (other.flowId != null) {
				return false;
			}
		} else if (!flowId.equals(other.flowId)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (realm != other.realm) {
			return false;
		}
		if (dropUnknownPackets != other.dropUnknownPackets) {
			return false;
		}
		return true;
	}

	
    
    
}
