/*
 * Holds one OID string, and its setter reports the old and new value to setModified before
 * storing.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

/**
 * A node of the MIB object tree, known by its OID.
 */
public class InetMibobjecttreeDTO extends IntegerIdDTO
{
	private String oidstr;

	public String getOidstr()
	{
		return oidstr;
	}

	public void setOidstr(String oidstr)
	{
		setModified(this.oidstr, oidstr);
		this.oidstr = oidstr;
	}
}
