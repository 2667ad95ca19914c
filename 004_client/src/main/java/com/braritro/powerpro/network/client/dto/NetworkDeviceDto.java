/*
 * Abstract base for device DTOs: a subclass supplies the parameters and chooses the active row,
 * and setSelectedConfiguration points the selection at one of deviceRowsList's rows. Name and
 * selection changes go through setModified. Edits made through the live row list bypass it.
 */
package com.braritro.powerpro.network.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

import java.util.ArrayList;

/**
 * A network device: its name, its configuration rows and the row whose configuration is active.
 */
public abstract class NetworkDeviceDto extends IntegerIdDTO
{
	private String name;
	private ArrayList<NetDeviceRowsDto> deviceRowsList = new ArrayList<NetDeviceRowsDto>();
	private NetDeviceRowsDto selectedConfiguration;

	/**
	 * @return the parameters of the active configuration
	 */
	public abstract Object getDeviceParameters();

	/**
	 * Chooses the active configuration among the rows.
	 */
	public abstract void selectActiveConfiguration();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		setModified(this.name, name);
		this.name = name;
	}

	/**
	 * The live list of the device's rows.
	 */
	public ArrayList<NetDeviceRowsDto> getDeviceRowsList()
	{
		return deviceRowsList;
	}

	public NetDeviceRowsDto getSelectedConfiguration()
	{
		return selectedConfiguration;
	}

	/**
	 * Selects the row with this identifier and service, or none if the device has no such row.
	 */
	public void setSelectedConfiguration(String rowIdentifier, Long serviceId)
	{
		// Matches with the same null-safe rule as NetDeviceRowsDto.equals and takes the first
		// match. With no match, e.g. an empty list, the selection is cleared to null and
		// setModified still records that change.
		NetDeviceRowsDto selected = null;
		for (NetDeviceRowsDto row : deviceRowsList)
		{
			if ((rowIdentifier == null ? row.getRowIdentifier() == null : rowIdentifier.equals(row.getRowIdentifier()))
					&& (serviceId == null ? row.getServiceId() == null : serviceId.equals(row.getServiceId())))
			{
				selected = row;
				break;
			}
		}
		setModified(selectedConfiguration, selected);
		selectedConfiguration = selected;
	}
}
