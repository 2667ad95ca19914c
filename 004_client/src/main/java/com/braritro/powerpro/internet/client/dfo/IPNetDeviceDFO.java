/*
 * Extends the network device transfer object with an IP address, a MAC address, a mask for each,
 * and two flags. All of them are plain fields, set and read through accessors with no checks or
 * conversion, and toString prints every one of them followed by the parent's own text.
 */
package com.braritro.powerpro.internet.client.dfo;

import com.braritro.powerpro.network.client.dfo.NetDeviceDFO;

public class IPNetDeviceDFO extends NetDeviceDFO {

    private String ip;

    private String ipMask;
    private String mac;

    private String macMask;
    /**
     * Both flags default to false, and nothing here ties them to whether ip or mac is null, so a
     * flag and a value can be set together.
     */
    private boolean withoutIP;
    private boolean withoutMac;

    public IPNetDeviceDFO() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMacMask(String macMask) {
        this.macMask = macMask;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIpMask(String ipMask) {
        this.ipMask = ipMask;
    }

    public void setWithoutMac(boolean withoutMac) {
        this.withoutMac = withoutMac;
    }

    public void setWithoutIP(boolean withoutIP) {
        this.withoutIP = withoutIP;
    }

    /**
     * @return the ipMask
     */
    public String getIpMask() {
        return ipMask;
    }

    /**
     * @return the mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * @return the macMask
     */
    public String getMacMask() {
        return macMask;
    }

    /**
     * @return the withoutMac
     */
    public boolean isWithoutMac() {
        return withoutMac;
    }

    /**
     * @return the withoutIP
     */
    public boolean isWithoutIP() {
        return withoutIP;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Null fields print as "null", and the parent's text is nested inside the brackets after
        // "toString()=".
        return "IPNetDeviceDFO [ip=" + ip + ", ipMask=" + ipMask + ", mac="
                + mac + ", macMask=" + macMask + ", withoutIP=" + withoutIP
                + ", withoutMac=" + withoutMac + ", toString()=" + super.toString() + "]";
    }
}
