/*
 * Gateway response that totals byte counts per FlowStatsKey. Each appendStats call builds a key
 * stamped with the parent's getTimeStamp() and adds the bytes to that key's running total; since
 * keys ignore the time stamp and marker, calls for the same flow, direction, row and MAC merge
 * into one total.
 */
package com.braritro.powerpro.lan.mserver;

import java.util.HashMap;

public class LanStatsResponse extends GatewayResponse {

    private HashMap<FlowStatsKey, Long> stats = new HashMap<FlowStatsKey, Long>();

    public LanStatsResponse() {
        super();
    }

    public void appendStats(Integer flowId, int direction,String rowIdentifier,String mac,  long marker,long bytes) {
        FlowStatsKey key = new FlowStatsKey(flowId, direction,rowIdentifier,mac, getTimeStamp(),marker);
        updateKeyStats(bytes, key);

    }

    public void appendStats(Integer flowId, int direction, long marker,long bytes) {
        FlowStatsKey key = new FlowStatsKey(flowId, direction, getTimeStamp(),marker);
        updateKeyStats(bytes, key);

    }

    /** Adds the bytes to the key's running total. */
    private void updateKeyStats(long bytes, FlowStatsKey key) {
        if (stats.containsKey(key)) {
            stats.put(key, stats.get(key) + bytes);
        } else {
            stats.put(key, bytes);
        }
    }

    public HashMap<FlowStatsKey, Long> getStats() {
        // Returns a copy of the map, so callers cannot change the totals held here.
        return new HashMap<FlowStatsKey, Long>(stats);
    }
}
