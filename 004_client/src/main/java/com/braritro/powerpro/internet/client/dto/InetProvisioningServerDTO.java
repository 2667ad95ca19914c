/*
 * Holds the editable settings of a provisioning server on top of the general server record it
 * extends: which of three services it offers, FTP and execute login data, passive FTP, DHCP
 * options and dynamic DNS settings. The offered services are kept as one Integer bit mask. The
 * constructor sets that mask to all three flags, and isDHCP, isTFTP and isTimeServer read it back.
 * Each setter hands the old and new value to setModified before storing, and both lists are
 * created with this DTO passed in.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.DTOList;

public class InetProvisioningServerDTO extends InetServerDTO {
    
    /**
     * Bit flags for supportedServices. Each is a distinct power of two, so they combine with | and
     * are tested with &; for example, DHCP | TIME_SERVER gives 5.
     */
    public static int DHCP = 0x00000001, 
                      TFTP = 0x00000002,                       
                      TIME_SERVER = 0x00000004;
    /**
     * Service name for each flagged service, in the same order as the flags above.
     */
    public static String DHCP_NAME = "bootps", 
                         TFTP_NAME = "tftp",                         
                         TIME_NAME = "time";
    /**
     * Port for each flagged service, in the same order as the names above.
     */
    public static int DHCP_PORT = 67,
                      TFTP_PORT = 69,
                      TIME_PORT = 37;
    
    /**
     * Bit mask built from the flags above; the is... tests read a null mask as no services.
     */
    private Integer supportedServices;
    
    private String ftpUserName;
    
    private String ftpPassword;
    private String executeUserName;
    private String executePassword;
    private boolean sameAsFTPSettings;
    private boolean passiveFTP;
    private DTOList<InetDHCPOptionDTO, Integer> dhcpOptions =
        new DTOList<InetDHCPOptionDTO, Integer>(InetDHCPOptionDTO.class, this, true);
    private boolean ddnsEnabled;
    private DTOList<InetDDNSForwardZoneDTO, Integer> ddnsForwardZones =
        new DTOList<InetDDNSForwardZoneDTO, Integer>(InetDDNSForwardZoneDTO.class, this, true);
    private Long revDDNSServerAddress;
    private String ddnsKeyName;
    
public InetProvisioningServerDTO() {
    // Starts with every service on: 1 | 2 | 4 gives 7, so isDHCP, isTFTP and isTimeServer are all
    // true until the mask is changed.
    setSupportedServices(new Integer(DHCP | TFTP | TIME_SERVER));
}
    public Integer getSupportedServices() {
		return supportedServices;
	}

	public void setSupportedServices(Integer supportedServices) {
		// setModified gets the previous value before the field is overwritten, so this call must
		// stay ahead of the assignment; every setter in this class keeps the same order.
		setModified(this.supportedServices, supportedServices);
		this.supportedServices = supportedServices;
	}

	public String getFtpUserName()
    {
        return ftpUserName;
    }

    public void setFtpUserName(String ftpUserName)
    {
        setModified(this.ftpUserName, ftpUserName);
        this.ftpUserName = ftpUserName;
    }

    public String getFtpPassword()
    {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword)
    {
        setModified(this.ftpPassword, ftpPassword);
        this.ftpPassword = ftpPassword;
    }

    public String getExecuteUserName()
    {
        return executeUserName;
    }

    public void setExecuteUserName(String executeUserName)
    {
        setModified(this.executeUserName, executeUserName);
        this.executeUserName = executeUserName;
    }

    public String getExecutePassword()
    {
        return executePassword;
    }

    public void setExecutePassword(String executePassword)
    {
        setModified(this.executePassword, executePassword);
        this.executePassword = executePassword;
    }

    public boolean isSameAsFTPSettings()
    {
        return sameAsFTPSettings;
    }

    public DTOList<InetDHCPOptionDTO, Integer> getDhcpOptions()
    {
        return dhcpOptions;
    }

    public boolean isPassiveFTP()
    {
        return passiveFTP;
    }
    
    public boolean isDdnsEnabled()
    {
        return ddnsEnabled;
    }
    
    public DTOList<InetDDNSForwardZoneDTO, Integer> getDdnsForwardZones()
    {
        return ddnsForwardZones;
    }
    
    public Long getRevDDNSServerAddress()
    {
        return revDDNSServerAddress;
    }
    
    public String getDdnsKeyName()
    {
        return ddnsKeyName;
    }
    
    public void setSameAsFTPSettings(boolean sameAsFTPSettings)
    {
        setModified(this.sameAsFTPSettings, sameAsFTPSettings);
        this.sameAsFTPSettings = sameAsFTPSettings;
    }
    
    public void setPassiveFTP(boolean passiveFTP)
    {
        setModified(this.passiveFTP, passiveFTP);
        this.passiveFTP = passiveFTP;
    }
    
    public void setDdnsEnabled(boolean ddnsEnabled)
    {
        setModified(this.ddnsEnabled, ddnsEnabled);
        this.ddnsEnabled = ddnsEnabled;
    }
    
    public void setRevDDNSServerAddress(Long revDDNSServerAddress)
    {
        setModified(this.revDDNSServerAddress, revDDNSServerAddress);
        this.revDDNSServerAddress = revDDNSServerAddress;
    }
    
    public void setDdnsKeyName(String ddnsKeyName)
    {
        setModified(this.ddnsKeyName, ddnsKeyName);
        this.ddnsKeyName = ddnsKeyName;
    }
    public boolean isDHCP() {
        // Tests the DHCP bit. With mask 6 (TFTP and time), 6 & 1 is 0, so this returns false. A
        // null mask also gives false rather than failing on unboxing.
        return supportedServices != null ? (supportedServices.intValue() & DHCP) != 0 : false;
    }
    public boolean isTFTP() {
        return supportedServices != null ? (supportedServices.intValue() & TFTP) != 0 : false;
    }
    public boolean isTimeServer() {
        return supportedServices != null ? (supportedServices.intValue() & TIME_SERVER) != 0 : false; 
    }
    public String toString()
    {    
        // 224 is only the starting capacity; the buffer grows as needed.
        StringBuffer returnStringBuffer = new StringBuffer(224);
        returnStringBuffer.append("[");
        // Only the first six fields are written; the lists, DDNS settings and passive FTP flag are
        // not part of the text.
        returnStringBuffer.append("supportedServices:").append(supportedServices);                    
        returnStringBuffer.append("ftpUserName:").append(ftpUserName);          
        returnStringBuffer.append("ftpPassword:").append(ftpPassword);          
        returnStringBuffer.append("executeUserName:").append(executeUserName);          
        returnStringBuffer.append("executePassword:").append(executePassword);          
        returnStringBuffer.append("sameAsFTPSettings:").append(sameAsFTPSettings);          
        returnStringBuffer.append("]");    
        return returnStringBuffer.toString();
    }
}
