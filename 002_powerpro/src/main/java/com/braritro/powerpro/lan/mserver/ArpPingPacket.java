/*
 * Holds the fields of a gateway request for pinging a lease's IP address: the target address, the
 * lease id, a timeout, a minimum wait time, a ping count and a boolean ping state, each read and
 * written through a plain getter and setter.
 */
package com.braritro.powerpro.lan.mserver;

/**
 * Gateway request for an ARP ping of a lease's IP address.
 *
 */
public class ArpPingPacket extends GatewayRequest {
    private String ipAddress;
    private Integer leaseId;
    private Integer timeout;
    private Long minWaitTime;
    /**
     * Starts at 5 rather than null, so a sender that never calls setPingCount still carries a
     * count.
     */
    private Integer pingCount=new Integer(5);
    private boolean pingState;
    public Integer getLeaseId() {
            return leaseId;
        }
        public void setLeaseId(Integer leaseId) {
            this.leaseId = leaseId;
        }
        public String getIpAddress() {
            return ipAddress;
        }
        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }
        public Integer getTimeout() {
            return timeout;
        }
        public void setTimeout(Integer timeout) {
            this.timeout = timeout;
        }
        public Long getMinWaitTime() {
            return minWaitTime;
        }
        public void setMinWaitTime(Long minWaitTime) {
            this.minWaitTime = minWaitTime;
        }
        public Integer getPingCount() {
            return pingCount;
        }
        public boolean isPingState() {
            return pingState;
        }
        public void setPingCount(Integer pingCount) {
            this.pingCount = pingCount;
        }
        public void setPingState(boolean pingState) {
            this.pingState = pingState;
        }

      
}
