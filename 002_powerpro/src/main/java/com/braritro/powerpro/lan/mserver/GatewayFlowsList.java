/*
 * Gateway request carrying a list of flow descriptors; the list starts empty, the constructor and
 * setter store the caller's list itself, and the getter returns that same list, so changes made
 * through it are made in place.
 */
package com.braritro.powerpro.lan.mserver;

import java.util.ArrayList;

/**
 * 
 * List of flow descriptors sent as a gateway request.
 * 
 */
public class GatewayFlowsList extends GatewayRequest {
	private ArrayList<FlowDescriptor> flowsList = new ArrayList<FlowDescriptor>();

	public GatewayFlowsList() {
		
	}
	
	public GatewayFlowsList(ArrayList<FlowDescriptor> flowsList) {
		this.flowsList = flowsList;
	}
	
	public void setFlowsList(ArrayList<FlowDescriptor> flowsList) {
		this.flowsList = flowsList;
	}

	public ArrayList<FlowDescriptor> getFlowsList() {
		return flowsList;

	}

}
