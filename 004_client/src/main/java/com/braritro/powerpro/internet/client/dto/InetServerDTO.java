/*
 * Server record that adds a list of the services it runs to the SNMP device record it extends. It
 * can also find those services by the name of their network service.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.DTOFinderListener;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.exception.DTOFindException;

import java.util.Collection;

/**
 * Server dto.
 */
public class InetServerDTO extends SNMPNetworkDeviceDto
{
	private DTOList<InetServerServicesDTO, Integer> services =
		new DTOList<InetServerServicesDTO,Integer>(InetServerServicesDTO.class, this, true);
	
	public DTOList<InetServerServicesDTO, Integer> getServices()
	{
		return services;
	}
	
	public Collection<InetServerServicesDTO> findServicesByName(final String serviceName)
        throws DTOFindException
	{
        // Keeps each service whose net service name equals serviceName exactly. A null serviceName
        // matches none, because String.equals(null) is false.
        return services.findElements(new DTOFinderListener<InetServerServicesDTO>()
            {

                public boolean isValid(InetServerServicesDTO service) throws DTOFindException
                {
                    return service.getNetService().getName().equals(serviceName);
                }

            });
	}
	
}
