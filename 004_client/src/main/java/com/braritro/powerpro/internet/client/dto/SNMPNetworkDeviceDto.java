/*
 * Adds one SNMP profile reference to the IP device record it extends. The reference is held as an
 * id plus a registered property that resolves to the InetSnmpConfigDTO.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.exception.DTOFindException;

public class SNMPNetworkDeviceDto extends IPNetworkDeviceDto
{
    public static final String SNMP_CONFIG = "snmpConfig";
    private Integer snmpConfigId;

    public SNMPNetworkDeviceDto() {
        registerProperty(InetSnmpConfigDTO.class, SNMP_CONFIG);
    }
    
    public void setSNMPConfig(InetSnmpConfigDTO snmpConfig) {
        if (snmpConfig != null) {
            // The id is set first, so the old id's entry is removed and getSnmpConfigId below
            // already returns the new id. A null config clears both.
            setSnmpConfigId(snmpConfig.getId());
        } else {
            setSnmpConfigId(null);
        }
        setProperty(SNMP_CONFIG, getSnmpConfigId(), snmpConfig);        
    }
    
    public InetSnmpConfigDTO getSNMPConfig() throws DTOFindException {
        return (InetSnmpConfigDTO)getPropertyValue(SNMP_CONFIG,snmpConfigId);
    }

    public void setSnmpConfigId(Integer snmpConfigId)
    {
        if (setModified(this.snmpConfigId, snmpConfigId))
            removeProperty(SNMP_CONFIG, this.snmpConfigId);
        this.snmpConfigId = snmpConfigId;
    }

    public Integer getSnmpConfigId()
    {
        return snmpConfigId;
    }
}
