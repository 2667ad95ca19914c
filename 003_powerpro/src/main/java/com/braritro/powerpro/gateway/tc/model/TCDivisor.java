/*
 * u32 filter that declares a hash table: its command adds the handle as hex with a trailing colon,
 * followed by "divisor N+1". The network constructors request a handle from TCHashHandlesUtil and
 * take the divisor from the address span. They also create a TCHashTable with a direction. The
 * divisor-only constructor leaves the handle null, and removeObject releases the handle after
 * removal.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCHashHandlesUtil;
import com.braritro.powerpro.iptables.IPNetwork;

public class TCDivisor extends TCU32Filter {


    public void setNetwork(IPNetwork network) {
        this.network = network;
    }

    public void setHandle(Integer handle) {
        this.handle = handle;
    }

    public TCHashTable getHashTable() {
        return hashTable;
    }

    private int divisor;

    private IPNetwork network;

    private Integer handle;


    private TCHashTable hashTable;

    public TCDivisor(TCQueue parentQueue, IPNetwork network, int pref, TrafficDirection direction) throws TCException {
        this(parentQueue, network, 2, pref, direction);
    }

    public TCDivisor(TCQueue parentQueue, IPNetwork network, int type, int pref, TrafficDirection direction) throws TCException {
        // Passes a null class, so this filter directs traffic to no class.
        super(parentQueue, null, pref);
        this.handle = TCHashHandlesUtil.requestHashList(network, type, parentQueue.getHandle());
        // For .0 to .255 this stores 255; generateTCParams prints 256.
        this.divisor = (int)(network.getEnd() - network.getBegin());
        this.network = network;
        hashTable = new TCHashTable(this, direction);
    }



    /**
     * The handle stays null unless setHandle is called; getHandleAsString then yields "null:".
     */
    public TCDivisor(TCQueue parentQueue, int pref, int divisor) throws TCException {
        super(parentQueue, null, pref);
        this.divisor = divisor;
        hashTable = new TCHashTable(this);
    }

    @Override
    protected boolean appendHandle() {
        // Always true, so the filter command carries the handle.
        return true;
    }

    @Override
    public String generateTCParams() {
        StringBuilder buf = new StringBuilder(super.generateTCParams());
        buf.append(" divisor ").append(divisor + 1);
        return buf.toString();
    }

    public int getDivisor() {
        return divisor;
    }

    public Integer getHandle() {
        return handle;
    }

    @Override
    public String getHandleAsString() {
        // A handle of 16 renders as "10:".
        return String.format("%1$x:", handle);
    }

    public IPNetwork getNetwork() {
        return network;
    }

    @Override
    public void removeObject() {
        super.removeObject();
        TCHashHandlesUtil.releaseHashList(handle);
    }
}
