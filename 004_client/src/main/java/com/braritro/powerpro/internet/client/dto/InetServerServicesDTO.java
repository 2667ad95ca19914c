/*
 * Links one server to one network service, with free-text details and a list of other entries of
 * the same type. The constructor registers the server and net service as named properties, and the
 * record holds only their ids. The getters resolve each property through getPropertyValue with the
 * current id. Whenever setModified reports a change, the id setters call removeProperty with the
 * old id, so the record held for the old id is dropped.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.annotation.ServerLoader;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.exception.DTOFindException;

@ServerLoader("InetServerServicesLoaderLocal")
public class InetServerServicesDTO extends IntegerIdDTO
{    
  
	/**
	 * Property keys; they must match the names registered in the constructor and used by the
	 * getters and setters.
	 */
	private static final String SERVER = "server";     
    private static final String NET_SERVICE = "netService";  
    
    private String details;
  
    private Integer serverId;
    private Integer netServiceId;
    
    /**
     * services 
     */
    private DTOList<InetServerServicesDTO, Integer> dependsOn =
        new DTOList<InetServerServicesDTO, Integer>(InetServerServicesDTO.class);
    
    public InetServerServicesDTO() {
        // Both properties must be registered before the getters can look them up by these keys.
        registerProperty(NetServiceRegisterDTO.class,NET_SERVICE,false);
        registerProperty(InetServerDTO.class,SERVER,false);
    }
    
   
    
    public InetServerDTO getInetServer() throws DTOFindException
    {                
        return (InetServerDTO) getPropertyValue(SERVER, serverId);
    }
    public NetServiceRegisterDTO getNetService() throws DTOFindException
    {
        return (NetServiceRegisterDTO) getPropertyValue(NET_SERVICE, netServiceId);
    }
    public String getDetails() {
        return details;
    }
    public void setDetails(String details) {
        setModified(this.details, details);
        this.details = details;
    }
    public Integer getServerId() {
        return serverId;
    }
    
    public void setServerId(Integer serverId) {
        // removeProperty still sees the old serverId because the assignment comes after it. Moving
        // the assignment up would drop the entry under the new id instead.
        if (setModified(this.serverId, serverId))
            removeProperty(SERVER, this.serverId);
        this.serverId = serverId;
    }
    

    public Integer getNetServiceId() {
        return netServiceId;
    }

    public DTOList<InetServerServicesDTO, Integer> getDependsOn() {
        return dependsOn;
    }
    
    public void setNetServiceId(Integer netServiceId) {
        // Same order as setServerId: drop the net service held under the old id, then store the
        // new id.
        if (setModified(this.netServiceId, netServiceId))
            removeProperty(NET_SERVICE, this.netServiceId);
        this.netServiceId = netServiceId;
    }
    
    public String getDependencyAsString()
    {
        return "";
    }
    
    public String toString()
    {              
        // dependsOn is not included in the text.
        StringBuffer returnStringBuffer = new StringBuffer(128);
        returnStringBuffer.append("[");                  
        returnStringBuffer.append("details:").append(details);                    
        returnStringBuffer.append("serverId:").append(serverId);                    
        returnStringBuffer.append("netServiceId:").append(netServiceId);                    
        returnStringBuffer.append("]");    
        return returnStringBuffer.toString();
    }
     
  
}
