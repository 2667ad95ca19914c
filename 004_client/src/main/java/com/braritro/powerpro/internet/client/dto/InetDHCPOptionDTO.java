/*
 * Holds a DHCP option's name, value and linked device id. Every setter passes the old and new
 * value to setModified before storing, so IntegerIdDTO's change tracking sees each assignment. The
 * linked device id is boxed and may stay null.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

/**
 * A DHCP option of a host or a server: its name, its value and the device it may link to.
 */
public class InetDHCPOptionDTO extends IntegerIdDTO
{
	private String name;
	private String optionValue;
	private Integer linkedDeviceId;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		setModified(this.name, name);
		this.name = name;
	}

	public String getOptionValue()
	{
		return optionValue;
	}

	public void setOptionValue(String optionValue)
	{
		setModified(this.optionValue, optionValue);
		this.optionValue = optionValue;
	}

	public Integer getLinkedDeviceId()
	{
		return linkedDeviceId;
	}

	public void setLinkedDeviceId(Integer linkedDeviceId)
	{
		setModified(this.linkedDeviceId, linkedDeviceId);
		this.linkedDeviceId = linkedDeviceId;
	}
}
