/*
 * Holds one named SNMP access profile: community strings, port, timeout and retries, context name
 * and id, and protocol version. It also holds the user, authentication and privacy settings, plus
 * two sets of device types. Every setter passes the old and new value to setModified before
 * storing, so edits are tracked field by field. The version field can be read and written under
 * two spellings. toString gives the profile name, so the object shows as its name wherever it is
 * turned into text.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.annotation.ServerLoader;
import com.braritro.framework.client.base.DTOSet;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.powerpro.network.client.dto.NetworkDeviceTypeRegisterDTO;

@ServerLoader("InetSNMPConfigLoaderLocal")
public class InetSnmpConfigDTO extends IntegerIdDTO
{

    /**
     * Name returned by toString.
     */
    private String configName;
    private String readcomunity;
    private String writecomunity;
    private Integer port;
    /**
     * Primitive, so an unset timeout is 0, while port and retries are Integer and stay null until
     * set.
     */
    private long timeout;
    private Integer retries;
    private String contextname;
    private String contextid;
    private String snmpVersion;
    
    /**
     * Authentication and privacy protocol names and passwords, and the security user name. Like
     * the other text settings, they are stored exactly as given.
     */
    private String authProtocol;
    private String authPassword;
    private String privProtocol;
    private String privPassword;
    private String securityUserName;
    
    /**
     * Two separate sets of device types; this class does not tie them together, so adding a type
     * to one leaves the other unchanged.
     */
    private DTOSet<NetworkDeviceTypeRegisterDTO, Integer> devTypes =
        new DTOSet<NetworkDeviceTypeRegisterDTO, Integer>(NetworkDeviceTypeRegisterDTO.class);
    private DTOSet<NetworkDeviceTypeRegisterDTO, Integer> defaultForTypes = 
        new DTOSet<NetworkDeviceTypeRegisterDTO, Integer>(NetworkDeviceTypeRegisterDTO.class);
    private boolean custom;

    
    
    public String getConfigName()
    {
        return configName;
    }

    public void setConfigName(String configName)
    {
        // The old name goes to setModified before the assignment, as in every setter here.
        // Reversing the two lines would report the new value as both old and new.
        setModified(this.configName, configName);
        this.configName = configName;
    }
    
    /**
     * @return the readcomunity
     */
    public String getReadcomunity() {
        return readcomunity;
    }

    /**
     * @param readcomunity the readcomunity to set
     */
    public void setReadcomunity(String readcomunity) {
        setModified(this.readcomunity, readcomunity);
        this.readcomunity = readcomunity;
    }

    /**
     * @return the writecomunity
     */
    public String getWritecomunity() {
        return writecomunity;
    }

    /**
     * @param writecomunity the writecomunity to set
     */
    public void setWritecomunity(String writecomunity) {
        setModified(this.writecomunity, writecomunity);
        this.writecomunity = writecomunity;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(Integer port) {
        setModified(this.port, port);
        this.port = port;
    }

    /**
     * @return the timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(long timeout) {
        setModified(this.timeout, timeout);
        this.timeout = timeout;
    }

    /**
     * @return the retries
     */
    public Integer getRetries() {
        return retries;
    }

    /**
     * @param retries the retries to set
     */
    public void setRetries(Integer retries) {
        setModified(this.retries, retries);
        this.retries = retries;
    }

    /**
     * @return the contextname
     */
    public String getContextname() {
        return contextname;
    }

    /**
     * @param contextname the contextname to set
     */
    public void setContextname(String contextname) {
        setModified(this.contextname, contextname);
        this.contextname = contextname;
    }

    /**
     * @return the contextid
     */
    public String getContextid() {
        return contextid;
    }

    public String getSecurityUserName()
    {
        return securityUserName;
    }

    public String getPrivProtocol()
    {
        return privProtocol;
    }

    public String getPrivPassword()
    {
        return privPassword;
    }

    public String getAuthProtocol()
    {
        return authProtocol;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    /**
     * Returns the set itself, so changes made by callers change this profile's set.
     */
    public DTOSet<NetworkDeviceTypeRegisterDTO,Integer> getDevTypes() {
        return devTypes;
    }
    
    public DTOSet<NetworkDeviceTypeRegisterDTO,Integer> getDefaultForTypes() {
        return defaultForTypes;
    }

    /**
     * @param contextid the contextid to set
     */
    public void setContextid(String contextid) {      
        setModified(this.contextid, contextid);
        this.contextid = contextid;
    }

    public void setSecurityUserName(String securityUserName)
    {
        setModified(this.securityUserName, securityUserName);
        this.securityUserName = securityUserName;
    }

    public void setPrivProtocol(String privProtocol)
    {
        setModified(this.privProtocol, privProtocol);
        this.privProtocol = privProtocol;
    }

    public void setPrivPassword(String privPassword)
    {
        setModified(this.privPassword, privPassword);
        this.privPassword = privPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        setModified(this.authPassword, authPassword);
        this.authPassword = authPassword;
    }

    public void setAuthProtocol(String authProtocol)
    {
        setModified(this.authProtocol, authProtocol);
        this.authProtocol = authProtocol;
    }

    /**
     * Writes the same field as setSNMPVersion, so either getter sees the result.
     */
    public void setSnmpVersion(String snmpVersion)
    {
        setModified(this.snmpVersion, snmpVersion);
        this.snmpVersion = snmpVersion;
    }

    public void setCustom(boolean custom)
    {
        setModified(this.custom, custom);

        this.custom = custom;
    }
    
    
    /**
     * Same effect as setSnmpVersion: both store into snmpVersion with change tracking.
     */
    public void setSNMPVersion(String version) {
        setModified(this.snmpVersion, version);
        this.snmpVersion = version;
    }
    
    /**
     * Returns the same field as getSnmpVersion.
     */
    public String getSNMPVersion()
    {
        return snmpVersion;
    }

    public boolean isCustom()
    {
        return custom;
    }
    
    
    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public String toString() {
        // Returns null when no name has been set.
        return configName;
    }
    
    
       
}
