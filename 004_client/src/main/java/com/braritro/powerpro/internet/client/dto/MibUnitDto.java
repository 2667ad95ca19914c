/*
 * Describes one MIB unit by name, status and last-update text, with a set of device types and a
 * set of other MIB units listed as missing. Status is a plain string, and the four constants give
 * its named values. Setters record changes through setModified, and toString shows the name.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.annotation.ServerLoader;
import com.braritro.framework.client.base.DTOSet;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.powerpro.network.client.dto.NetworkDeviceTypeRegisterDTO;

@ServerLoader("MibUnitLoaderLocal")
public class MibUnitDto extends IntegerIdDTO {      
    
    public static final String STATUS_PRESENTED = "presented";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_MISSING = "missing";
    
    /**
     * Set of this same type, created with this DTO passed in, so a unit can list other units.
     */
    private DTOSet<MibUnitDto, Integer> missingUnits = new DTOSet<MibUnitDto, Integer>(MibUnitDto.class, this);
    
    private String name;
    /**
     * Not checked against the STATUS_ constants; setStatus stores any string, including null.
     */
    private String status;
    /**
     * Held as text, not a date type; no format is imposed here.
     */
    private String lastUpdated;
        
    private DTOSet<NetworkDeviceTypeRegisterDTO, Integer> mibUnitDeviceTypes =
        new DTOSet<NetworkDeviceTypeRegisterDTO, Integer>(NetworkDeviceTypeRegisterDTO.class, this);
        
    public MibUnitDto() {
     }

    public DTOSet<MibUnitDto, Integer> getMissingUnits() {
        return missingUnits;
    }
    
    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public DTOSet<NetworkDeviceTypeRegisterDTO, Integer> getMibUnitDeviceTypes()
    {
        return mibUnitDeviceTypes;
    }

    public void setName(String name) {
        setModified(this.name, name);
        this.name = name;
    }
    
    public void setStatus(String status) {
        setModified(this.status, status);
        this.status = status;
    }

    public void setLastUpdated(String lastUpdated) {
        setModified(this.lastUpdated, lastUpdated);
        this.lastUpdated = lastUpdated;
    }

    public String toString() {
        return name;
    }
}
