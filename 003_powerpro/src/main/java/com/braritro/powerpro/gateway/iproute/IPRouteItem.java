/*
 * A plain mutable bean. The setters store values as given without checks, and the realm reads 0
 * until it is set.
 */
package com.braritro.powerpro.gateway.iproute;

import com.braritro.powerpro.lan.mserver.FlowNetwork;

/**
 * One route of "ip route list": its network (null for the default route), gateway, device, scope
 * and realm.
 */
public class IPRouteItem
{
	private FlowNetwork network;
	private String gateway;
	private String device;
	private String scope;
	private int realm;

	public FlowNetwork getNetwork()
	{
		return network;
	}

	public void setNetwork(FlowNetwork network)
	{
		this.network = network;
	}

	public String getGateway()
	{
		return gateway;
	}

	public void setGateway(String gateway)
	{
		this.gateway = gateway;
	}

	public String getDevice()
	{
		return device;
	}

	public void setDevice(String device)
	{
		this.device = device;
	}

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	public int getRealm()
	{
		return realm;
	}

	public void setRealm(int realm)
	{
		this.realm = realm;
	}
}
