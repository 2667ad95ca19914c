/*
 * CBQ queueing discipline, either on a named interface or under a parent class. It adds bandwidth
 * and packet-size tuning to the generic queue arguments from TCQueue. avpkt, mpu and cell start at
 * 1000, 64 and 8 and can be changed through setters before the command text is generated.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCCBQQueue extends TCQueue {

    private String bandwidth;

    private int avpkt = 1000, mpu = 64, cell = 8;

    public TCCBQQueue(String intfName, String bandwidth) {
        // Root form: the queue has an interface name but no parent class.
        this(intfName, null, bandwidth);
    }

    public TCCBQQueue(String intfName, TCClass parrentClass, String bandwidth) {
        super("cbq", intfName, parrentClass);
        this.bandwidth = bandwidth;
    }

    /**
     * Passes no interface name, only the parent class, to TCQueue.
     */
    public TCCBQQueue(TCClass parrentClass, String bandwidth) {
        super("cbq", parrentClass);
        this.bandwidth = bandwidth;
    }


    @Override
    public String generateTCParams() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.generateTCParams());
        // Bandwidth is copied verbatim as the caller's string, so the result reads e.g. "
        // bandwidth 100Mbit avpkt 1000 mpu 64 cell 8" after the base arguments.
        builder.append(" bandwidth ").append(bandwidth);
        builder.append(" avpkt ").append(avpkt);
        builder.append(" mpu ").append(mpu);
        builder.append(" cell ").append(cell);
        return builder.toString();
    }

    public int getAvpkt() {
        return avpkt;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public int getCell() {
        return cell;
    }

    public int getMpu() {
        return mpu;
    }

    public void setAvpkt(int avpkt) {
        this.avpkt = avpkt;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setCell(int cell) {
        this.cell = cell;
    }

    public void setMpu(int mpu) {
        this.mpu = mpu;
    }
}
