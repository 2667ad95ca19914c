/*
 * Request pairing a lease id with a boolean stop flag; the only constructor requires both, and
 * setters can replace them afterwards.
 */
package com.braritro.powerpro.lan.mserver;

public class LeaseStopPacket extends GatewayRequest {
    private Long leaseId;
    private boolean stop;
    public LeaseStopPacket(Long leaseId, boolean stop) {
        this.leaseId = leaseId;
        this.stop = stop;
    }
    public void setLeaseId(Long leaseId) {
        this.leaseId = leaseId;
    }
    public void setStop(boolean stop) {
        this.stop = stop;
    }
    public Long getLeaseId() {
        return leaseId;
    }
    public boolean isStop() {
        return stop;
    }
}
