/*
 * A BaseDTO describing one traffic report. It holds a device and a service as registered
 * properties stored by id, plus plain fields for a traffic amount in KB and a row identifier. The
 * id setters and getters use the same keys that getNetworkDevice and getService read through
 * getPropertyValue, which may throw DTOFindException.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.base.BaseDTO;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.powerpro.network.client.dto.NetworkDeviceDto;
import com.braritro.powerpro.servicebase.client.dto.BaseServiceDTO;

public class TrafficReportEvent extends BaseDTO {
	
	private static final String SERVICE = "service";
	private static final String DEVICE = "device";
	/**
	 * These two are plain fields rather than registered properties, so they never go through
	 * putObjectValue.
	 */
	private long trafficInKB;
	private String rowIdentifier;
	
	public TrafficReportEvent(){
		registerProperty(NetworkDeviceDto.class, DEVICE, false);
		registerProperty(BaseServiceDTO.class, SERVICE, false);
	}
	
	public void setDeviceId(Integer deviceId) {//NO_UCD
		putObjectValue(DEVICE, deviceId);
	}

	public Integer getDeviceId() {//NO_UCD
		return (Integer) getObjectValue(DEVICE);
	}

	public NetworkDeviceDto getNetworkDevice() throws DTOFindException {//NO_UCD
		return (NetworkDeviceDto) getPropertyValue(DEVICE);
	}

	public void setServiceId(Integer serviceId) {//NO_UCD
		putObjectValue(SERVICE, serviceId);
	}

	public Integer getServiceId() {//NO_UCD
		return (Integer) getObjectValue(SERVICE);
	}

	public BaseServiceDTO getService() throws DTOFindException {//NO_UCD
		return (BaseServiceDTO) getPropertyValue(SERVICE);
	}

	public void setRowIdentifier(String rowIdentifier){//NO_UCD
		this.rowIdentifier = rowIdentifier;
	}
	
	public void setTrafficInKB(long trafficInKB) {//NO_UCD
		this.trafficInKB = trafficInKB;
	}

	public String getRowIdentifier() {//NO_UCD
		return rowIdentifier;
	}

	public long getTrafficInKB() {//NO_UCD
		return trafficInKB;
	}
}
