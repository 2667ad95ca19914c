/*
 * Models the top-level ingress qdisc of an interface, which has no parent class.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCIngressQueue extends TCQueue {

	public TCIngressQueue(String intfName) {
		super("ingress", intfName);
	}


}
