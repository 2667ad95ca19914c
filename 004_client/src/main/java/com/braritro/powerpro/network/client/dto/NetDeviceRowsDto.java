/*
 * Carries one configuration row and its time intervals, and answers which interval holds now and
 * whether any starts later. Unlike the IntegerIdDTO classes, it is Serializable directly and its
 * setters do no change tracking. equals and hashCode compare only rowIdentifier and serviceId,
 * null-safely. Rows that differ only in flags or intervals therefore collapse into one in sets and
 * maps.
 */
package com.braritro.powerpro.network.client.dto;

import com.braritro.framework.client.TimeInterval;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of a network device's configuration: a customer's row of a service, with the time
 * intervals in which it applies. Rows are equal when row identifier and service id are equal.
 */
public class NetDeviceRowsDto implements Serializable
{
	private String rowIdentifier;
	private Long serviceId;
	private boolean extension;
	private boolean valid;
	/**
	 * Starts empty and has no setter, so callers fill it through getIntervals().
	 */
	private ArrayList<TimeInterval> intervals = new ArrayList<TimeInterval>();

	public String getRowIdentifier()
	{
		return rowIdentifier;
	}

	public void setRowIdentifier(String rowIdentifier)
	{
		this.rowIdentifier = rowIdentifier;
	}

	public Long getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(Long serviceId)
	{
		this.serviceId = serviceId;
	}

	/**
	 * An extension row adds to another row and is never a configuration of its own.
	 */
	public boolean isExtension()
	{
		return extension;
	}

	public void setExtension(boolean extension)
	{
		this.extension = extension;
	}

	/**
	 * Whether the row is in force now.
	 */
	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	/**
	 * The live list of the intervals in which the row applies.
	 */
	public ArrayList<TimeInterval> getIntervals()
	{
		return intervals;
	}

	/**
	 * @return the interval that contains the current time, or null
	 */
	public TimeInterval getCurrentInterval()
	{
		// Reads the clock on each call and returns the first match in list order, so overlapping
		// intervals resolve to the earlier one. An empty list gives null.
		long now = System.currentTimeMillis();
		for (TimeInterval interval : intervals)
		{
			if (interval.contains(now))
				return interval;
		}
		return null;
	}

	/**
	 * @return true if an interval begins after the given time
	 */
	public boolean hasIntervalAfter(long time)
	{
		for (TimeInterval interval : intervals)
		{
			// Strictly greater, so an interval beginning exactly at time does not count; list
			// order does not matter.
			if (interval.getBegin() > time)
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof NetDeviceRowsDto))
			return false;
		NetDeviceRowsDto that = (NetDeviceRowsDto) obj;
		return (rowIdentifier == null ? that.rowIdentifier == null : rowIdentifier.equals(that.rowIdentifier))
				&& (serviceId == null ? that.serviceId == null : serviceId.equals(that.serviceId));
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals with nulls as 0, so equal rows hash alike; e.g. both
		// fields null gives 17.
		return 17 + (rowIdentifier != null ? rowIdentifier.hashCode() * 37 : 0) + (serviceId != null ? serviceId.hashCode() : 0);
	}
}
