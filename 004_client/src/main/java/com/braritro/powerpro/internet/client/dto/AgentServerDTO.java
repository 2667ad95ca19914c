/*
 * Describes an agent server by a server identifier and a registered network-device property. The
 * device is looked up through the base class with this DTO's own id as the key, and the server's
 * name is read from that device.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.powerpro.network.client.dto.NetworkDeviceDto;

public class AgentServerDTO extends IntegerIdDTO {

    private static final String NETWORK_DEVICE = "NETWORK_DEVICE";
    private String serverIdentifier;


    public AgentServerDTO() {
        // The property is registered in the constructor so it exists before getNetDevice looks it
        // up.
        registerProperty(NetworkDeviceDto.class, NETWORK_DEVICE);
    }

    public NetworkDeviceDto getNetDevice() throws DTOFindException {
        // The lookup key is getId(), so the device is found under this server's id.
        return (NetworkDeviceDto) getPropertyValue(NETWORK_DEVICE, getId());
    }
    
    public String getName() throws DTOFindException {
        // If the device lookup returns null, this line throws a NullPointerException.
        return getNetDevice().getName();
    }

    /**
     * @return the serverIdentifier
     */
    public String getServerIdentifier() {
        return serverIdentifier;
    }

    /**
     * @param serverIdentifier the serverIdentifier to set
     */
    public void setServerIdentifier(String serverIdentifier) {
        // setModified gets the old value, so it runs before the field is overwritten.
        setModified(this.serverIdentifier, serverIdentifier);
        this.serverIdentifier = serverIdentifier;
    }


    /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
        return serverIdentifier;
    }
}
