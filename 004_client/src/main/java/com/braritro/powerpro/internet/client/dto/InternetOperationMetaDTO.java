/*
 * Holds the settings for one kind of service: network ranges and the ids of active ones, host
 * limit, identifiers for the active and inactive states, and the external provisioning flag. It
 * also holds the service type, priority, valid device types and valid DHCP classes. The dynamic
 * and reserved DHCP classes are not fields. The constructor registers them as properties, their
 * ids are written with putObjectValue and read with getObjectValue under the property key, and
 * getPropertyValue resolves the key to the class record. The plain fields call setModified before
 * assignment.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.BaseDTO;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.powerpro.internet.client.InetServiceType;

import java.util.HashSet;

public class InternetOperationMetaDTO extends BaseDTO {

    
    private static final long serialVersionUID = 1L;
    /**
     * Keys for the two DHCP classes. Each key is used for registration, for storing the id and for
     * loading the record, so all three uses must share the same constant.
     */
    private static final String RESERVED_DHCP_CLASS = "reservedDHCPClass";  
    private static final String DYNAMIC_DHCP_CLASS = "dynamicDHCPClass";
    
    /**
     * Created with this DTO passed in, unlike validDhcpClasses below, which gets only the element
     * class.
     */
    private DTOList<InetNetworkRangesDTO, Integer> networkRanges = new DTOList<InetNetworkRangesDTO, Integer>(InetNetworkRangesDTO.class, this);
    /**
     * Plain set of Integer ids, not a DTO collection. The getter returns it directly, so callers
     * change it in place, and as a HashSet it holds each id at most once.
     */
    private HashSet<Integer> activeRanges = new HashSet<Integer>(); 
    
    
    /**
     * The primitive int fields here are 0 until set.
     */
    private int maxHostsPerService; 
        
    private String  serviceIdentifier;
    
    private String  inactiveServiceIdentifier;
        
    private boolean externalProvisioning;
    
    private InetServiceType inetType;

    private int servicePrio;
    
    private Integer validDeviceTypes;
    
    private DTOList<InetDHCPDeviceClassDTO, Integer> validDhcpClasses =
        new DTOList<InetDHCPDeviceClassDTO, Integer>(InetDHCPDeviceClassDTO.class);
    
    public InternetOperationMetaDTO()
    {
        // Both keys must be registered before any get or put uses them.
        registerProperty(InetDHCPDeviceClassDTO.class, DYNAMIC_DHCP_CLASS, false);
        registerProperty(InetDHCPDeviceClassDTO.class, RESERVED_DHCP_CLASS, false);
    }
    
    public HashSet<Integer> getActiveRanges() {
        return activeRanges;
    }

    /**
     * @return the dynamicDHCPClass
     */
    public InetDHCPDeviceClassDTO getDynamicDHCPClass()
        throws DTOFindException
    {
        // Unlike the id-based lookups in the other DTOs, only the key is passed, with no id.
        return (InetDHCPDeviceClassDTO) getPropertyValue(DYNAMIC_DHCP_CLASS);
    }

    /**
     * @return the id of the dynamicDHCPClass
     */
    public Integer getDynamicDhcpClassId()
    {
        // Reads back the value that setDynamicDhcpClassId stored under the same key.
        return (Integer) getObjectValue(DYNAMIC_DHCP_CLASS);
    }

    /**
     * @return the inactiveServiceIdentifier
     */
    public String getInactiveServiceIdentifier() {
        return inactiveServiceIdentifier;
    }
    
    public InetServiceType getInetType() {
        return inetType;
    }

    public int getMaxHostsPerService() {
        return maxHostsPerService;
    }

    public DTOList<InetNetworkRangesDTO, Integer> getNetworkRanges() {
        return networkRanges;
    }

    /**
     * @return the reservedDHCPClass
     */
    public InetDHCPDeviceClassDTO getReservedDHCPClass()
        throws DTOFindException
    {
        return (InetDHCPDeviceClassDTO) getPropertyValue(RESERVED_DHCP_CLASS);
    }

    /**
     * @return the id of the reservedDHCPClass.
     */
    public Integer getReservedDhcpClassId()
    {
        return (Integer) getObjectValue(RESERVED_DHCP_CLASS);
    }

    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    public int getServicePrio() {
        return servicePrio;
    }
    
    /**
     * Raw DTOList type, so callers get untyped elements and must cast them to
     * InetDHCPDeviceClassDTO.
     */
    public DTOList getValidDhcpClasses() {
        return validDhcpClasses;
    }

    public boolean isExternalProvisioning() {
        return externalProvisioning;
    }

    public Integer getValidDeviceTypes() {
        return validDeviceTypes;
    }

    /**
     * Put the id of the dynamic class of the DTO.
     * @param dynamicDhcpClassId
     */
    public void setDynamicDhcpClassId(Integer dynamicDhcpClassId)
    {
        // The id goes straight to putObjectValue under the property key; there is no field to
        // assign.
        putObjectValue(DYNAMIC_DHCP_CLASS, dynamicDhcpClassId);
    }
    
    public void setExternalProvisioning(boolean externalProvisioning) {
        setModified(this.externalProvisioning, externalProvisioning);
        this.externalProvisioning = externalProvisioning;
    }

    /**
     * @param inactiveServiceIdentifier the inactiveServiceIdentifier to set
     */
    public void setInactiveServiceIdentifier(String inactiveServiceIdentifier) {
        setModified(this.inactiveServiceIdentifier, inactiveServiceIdentifier);
        this.inactiveServiceIdentifier = inactiveServiceIdentifier;
    }

    public void setInetType(InetServiceType inetType) {
        setModified(this.inetType,inetType);
        this.inetType = inetType;
    }

    public void setMaxHostsPerService(int maxHostsPerService) {
        setModified(this.maxHostsPerService, maxHostsPerService);
        this.maxHostsPerService = maxHostsPerService;
    }

    /**
     * Put the id of the reserved class of the DTO.
     * @param reservedDhcpClassId
     */
    public void setReservedDhcpClassId(Integer reservedDhcpClassId)
    {
        // Mirror of setDynamicDhcpClassId for the reserved class; getReservedDhcpClassId reads the
        // value back under the same key.
        putObjectValue(RESERVED_DHCP_CLASS, reservedDhcpClassId);
    }

    public void setServiceIdentifier(String serviceIdentifier) {        
        setModified(this.serviceIdentifier, serviceIdentifier);
        this.serviceIdentifier = serviceIdentifier;
    }

    public void setServicePrio(int servicePrio) {
        setModified(this.servicePrio, servicePrio);
        this.servicePrio = servicePrio;
    }

    public void setValidDeviceTypes(Integer validDeviceTypes) {
        setModified(this.validDeviceTypes, validDeviceTypes);      
        this.validDeviceTypes = validDeviceTypes;
    }
  
    
}
