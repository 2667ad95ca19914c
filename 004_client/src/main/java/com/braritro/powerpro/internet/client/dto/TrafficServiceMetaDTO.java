/*
 * Extends the traffic limit metadata with a service, stored as an id under SERVICE and registered
 * in the constructor as a BaseServiceDTO property.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.powerpro.servicebase.client.dto.BaseServiceDTO;

public class TrafficServiceMetaDTO extends TrafficMetaDTO {
    public final static String SERVICE = "SERVICE";

    public Integer getServiceId() {
        return (Integer) getObjectValue(SERVICE);
    }

    public void setServiceId(Integer serviceId) {
        putObjectValue(SERVICE, serviceId);
    }

    public TrafficServiceMetaDTO() {
        registerProperty(BaseServiceDTO.class, SERVICE, false);

    }
}
