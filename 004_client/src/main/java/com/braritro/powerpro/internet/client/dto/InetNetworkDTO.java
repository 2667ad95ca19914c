/*
 * Address and mask are boxed Longs, so either can be null until set. Both setters call setModified
 * with the old and new value before storing, which keeps change tracking in step with every
 * assignment.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

/**
 * An IPv4 network: its address and mask as numbers.
 */
public class InetNetworkDTO extends IntegerIdDTO
{
	private Long networkAddress;
	private Long networkMask;

	public Long getNetworkAddress()
	{
		return networkAddress;
	}

	public void setNetworkAddress(Long networkAddress)
	{
		setModified(this.networkAddress, networkAddress);
		this.networkAddress = networkAddress;
	}

	public Long getNetworkMask()
	{
		return networkMask;
	}

	public void setNetworkMask(Long networkMask)
	{
		setModified(this.networkMask, networkMask);
		this.networkMask = networkMask;
	}
}
