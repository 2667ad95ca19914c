/*
 * Abstract base for SNMP devices that use a configuration file. It keeps the file name in step
 * with a "filename" option on the device's current IP host, and it builds the name from that
 * host's IP or MAC address. Subclasses decide whether dynamic hosts are allowed, and they pass the
 * prefix and extension to updateConfigFileOption. That method reads the host type and the host's
 * IP and MAC, so those must be set before it runs. Three flags control automatic naming and
 * rebuilding, and each setter marks the DTO modified.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.exception.BrariTroException;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.powerpro.internet.client.InetHostType;

public abstract class ConfigFileDeviceDto extends SNMPNetworkDeviceDto {

    private static final String FILENAME = "filename";
    private static final String DOUBLE_QUOTES = "\"";
    protected String configFileName;
    protected boolean autoConfigFileName = true;
    protected boolean immediateRebuild = true;
    protected boolean includeInRebuild = true;

    protected abstract boolean allowDynamiHosts();

    public void setHostType(InetHostType hostType) {
        // When the subclass returns false, DYNAMIC_HOST is never stored and is downgraded to
        // PSEUDO_DYNAMIC_HOST; every other type passes through unchanged.
        if ((InetHostType.DYNAMIC_HOST == hostType) && !allowDynamiHosts()) {
            super.setHostType(InetHostType.PSEUDO_DYNAMIC_HOST);
        } else {
            super.setHostType(hostType);
        }
    }

    public boolean isAutoConfigFileName() {
        return autoConfigFileName;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) throws DTOFindException {
        // The host option is touched only when setModified reports a change, so setting the same
        // name again does not rewrite it.
        if (setModified(this.configFileName, configFileName)) {
            this.configFileName = configFileName;
            if (getIpHost() != null) {
                if (configFileName != null) {
                    // The stored option value keeps literal quotes, e.g. name cfg_aa.txt becomes
                    // "cfg_aa.txt".
                    getIpHost().setOptionValue(FILENAME, DOUBLE_QUOTES + getConfigFileName() + DOUBLE_QUOTES);
                } else {
                    // A null name removes every option named filename from the host.
                    getIpHost().removeOption(FILENAME);
                }
            }
        }
    }

    public void setAutoConfigFileName(boolean autoConfigFileName) {
        setModified(this.autoConfigFileName, autoConfigFileName);
        this.autoConfigFileName = autoConfigFileName;
    }

    /**
     * Subclasses can override this hook to name the file after a different host than getIpHost
     * returns.
     */
    protected IPHostDto getIpHostForConfigFile() throws BrariTroException {
        return getIpHost();
    }

    /**
     * Updates the config file name of the device when it is generated automatically:
     * built from the IP for pseudo-static hosts, otherwise from the MAC address,
     * or cleared when neither applies.
     *
     * @throws BrariTroException
     */
    protected void updateConfigFileOption(String fileNamePrefix, String extension) throws BrariTroException {
        // With automatic naming off, the stored name and the option are left untouched.
        if (isAutoConfigFileName()) {
            if (getIpHostForConfigFile() != null) {
                IPHostDto hostDto = getIpHostForConfigFile();
                if (getHostType() == InetHostType.PSEUDO_STATIC_HOST) {
                    // A pseudo-static host gets its name once it has its IP
                    setConfigFileName(hostDto.getIp() != null ? String.format("%1$s%2$s.%3$s", fileNamePrefix, hostDto.getIp(), extension) : null);
                } else if (hostDto.getMac() != null) {
                    // Example: MAC AA:BB:CC:DD:EE:FF with prefix cfg_ and extension txt gives
                    // cfg_aa_bb_cc_dd_ee_ff.txt.
                    String macPart = hostDto.getMac().replaceAll(":", "_").toLowerCase();
                    setConfigFileName(String.format("%1$s%2$s.%3$s", fileNamePrefix, macPart, extension));
                } else {
                    // Clearing the name here also removes the filename option through
                    // setConfigFileName.
                    setConfigFileName(null);
                }
            } else {
                setConfigFileName(null);
            }
        }
    }

    public void setImmediateRebuild(boolean immediateRebuild) {
        setModified(this.immediateRebuild, immediateRebuild);
        this.immediateRebuild = immediateRebuild;
    }

    public boolean isImmediateRebuild() {
        return immediateRebuild;
    }

    public boolean isIncludeInRebuild() {
        return includeInRebuild;
    }

    public void setIncludeInRebuild(boolean includeInRebuild) {
        setModified(this.includeInRebuild, includeInRebuild);
        this.includeInRebuild = includeInRebuild;
    }

}
