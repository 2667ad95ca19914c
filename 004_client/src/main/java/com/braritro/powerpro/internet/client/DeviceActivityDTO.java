/*
 * A serializable holder for two lists of device activity records, one for active devices and one
 * for inactive devices.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.powerpro.internet.client.dto.InetDeviceActivityDTO;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceActivityDTO implements Serializable {
	
	ArrayList<InetDeviceActivityDTO> activeDevices;
	ArrayList<InetDeviceActivityDTO> inactiveDevices;
	
	/**
	 * Both lists start empty. The getters return these same list objects, so callers fill them
	 * through the returned references.
	 */
	public DeviceActivityDTO(){
		activeDevices = new ArrayList<InetDeviceActivityDTO>();
		inactiveDevices = new ArrayList<InetDeviceActivityDTO>();
	}
	public ArrayList<InetDeviceActivityDTO> getInactiveDevices() {
		return inactiveDevices;
	}
	public ArrayList<InetDeviceActivityDTO> getActiveDevices() {
		return activeDevices;
	}

}
