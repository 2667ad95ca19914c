/*
 * A gateway response type with no fields of its own, built through the parent constructor.
 */
package com.braritro.powerpro.lan.mserver;

public class FlowRequest  extends GatewayResponse{
    public FlowRequest(){
        super();
    }
}
