/*
 * Describes one network service by name, port, protocol code and description. Protocol is a small
 * integer code with constants for TCP and UDP, and getProtocolAsString turns it into text.
 * Equality and hash code use only protocol and port, so two records with different names but the
 * same protocol and port count as the same service.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.annotation.ServerLoader;
import com.braritro.framework.client.base.IntegerIdDTO;

@ServerLoader("NetServiceLoaderLocal")
public class NetServiceRegisterDTO extends IntegerIdDTO {
    
    /**
     * Codes stored in the protocol field.
     */
    public static final int TCP = 0;
    public static final int UDP = 1;
    
    private String name;    
    private Integer port;    
    private Integer protocol;    
    private String description;  
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        setModified(this.name, name);
        this.name = name;
    }
       
    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        setModified(this.port, port);
        this.port = port;
    }
    
    public Integer getProtocol() {
        return protocol;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setProtocol(Integer protocol) {
        setModified(this.protocol, protocol);
        this.protocol = protocol;
    }
    
    public void setDescription(String description) {
        setModified(this.description, description);
        this.description = description;
    }
                    
    /**
     * @return the protocol name, or null if the protocol is unknown
     */
    public String getProtocolAsString() {
        if (protocol!=null) {
            // The Integer is unboxed only after the null check. Any code other than 0 or 1, for
            // example 2, falls out of the switch and returns null.
            switch (protocol) {
                case TCP: return "TCP";
                case UDP: return "UDP";
            }
        }
        return null;
    }    
    public boolean equals(Object obj)
    {
        if (!(obj instanceof NetServiceRegisterDTO))
            return false;
        // Name, description and id are ignored, so protocol 1 port 69 equals protocol 1 port 69
        // whatever the names. Each of the two values matches when both are null or both are equal.
        NetServiceRegisterDTO that = (NetServiceRegisterDTO) obj;
        // Compare values
        if ((protocol == null && that.protocol == null ||
                protocol != null && that.protocol != null && protocol.equals(that.protocol)) &&
            (port == null && that.port == null ||
                port != null && that.port != null && port.equals(that.port)))
            return true;
        
        return false;
    }
    
    /**
     * Built from protocol and port, as equals compares them.
     */
    public int hashCode() {
        // Objects.hash accepts nulls, so records with a null protocol or port still hash.
        return java.util.Objects.hash(protocol, port);
    }

    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(128);
        returnStringBuffer.append("[");
          returnStringBuffer.append("name:").append(name);                    
        returnStringBuffer.append("port:").append(port);            
        returnStringBuffer.append("protocol:").append(protocol);   
      returnStringBuffer.append("]");    
        return returnStringBuffer.toString();
    }

}
