/*
 * Key for flow byte counters: a flow id, a direction, and an optional row identifier and MAC, plus
 * a time stamp and marker that ride along. Equality and hashing use flowId, direction,
 * rowIdentifier and mac only, while ordering uses only the time stamp, so keys that compare as 0
 * may still be unequal. It serializes itself in a compact custom format written by writeExternal
 * and read back in the same order by readExternal.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FlowStatsKey implements Externalizable, Comparable<FlowStatsKey> {
    private Integer flowId;
    private int direction;
    private String rowIdentifier;
    private String mac;
    private long timeStamp;
    private long marker;
    public FlowStatsKey() {
    	
    } 
    
    public FlowStatsKey(Integer flowId, int direction,  long timeStamp,long marker) {
        this.flowId = flowId;
        this.direction = direction;
        this.timeStamp = timeStamp;
        this.marker = marker;
    }
    
    
    public FlowStatsKey(Integer flowId, int direction,
			String rowIdentifier,String mac, long timeStamp,long marker) {
		this(flowId, direction,  timeStamp,marker);
		this.rowIdentifier = rowIdentifier;
		this.mac = mac;

	}
    

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FlowStatsKey other = (FlowStatsKey) obj;
		if (flowId == null) {
			if (other.flowId != null) {
				return false;
			}
		} else if (!flowId.equals(other.flowId)) {
			return false;
		}
		if (rowIdentifier == null) {
			if (other.rowIdentifier != null) {
				return false;
			}
		} else if (!rowIdentifier.equals(other.rowIdentifier)) {
			return false;
		}
		if (mac == null) {
			if (other.mac != null) {
				return false;
			}
		} else if (!mac.equals(other.mac)) {
			return false;
		}
		
		if (other.direction != this.direction) {
			return false;
		} 
		
		return true;
	}

	@Override
	public int hashCode() {
		// Requires a non-null flowId; rowIdentifier and mac each add 0 when null.
		int hashCode=37
				+ flowId.hashCode()*13
		+ direction*17 + (rowIdentifier != null ? (rowIdentifier.hashCode()*17):0)
				+ (mac != null ? (mac.hashCode()*17) : 0);
		return hashCode;
	}

    public Integer getFlowId() {
        return flowId;
    }

    public int getDirection() {
        return direction;
    }

    public String getRowIdentifier() {
        return rowIdentifier;
    }

    public String getMac() {
        return mac;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getMarker() {
		return marker;
	}

	@Override
    public int compareTo(FlowStatsKey o) {
        // Boxing into Long gives a signed numeric comparison of time stamps, e.g. 100 sorts before
        // 200.
        return (new Long(timeStamp)).compareTo(o.getTimeStamp());
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// leading byte: 1 = no row identifier/mac, 2 = row identifier and mac follow
		if(this.rowIdentifier == null){
			// Only rowIdentifier decides the flag, so mac must also be non-null whenever
			// rowIdentifier is set, because writeUTF throws on null.
			out.write(1);
		}else{
			out.write(2);
			out.writeUTF(rowIdentifier);
			out.writeUTF(mac);
		}
		out.writeLong(marker);
		// Unboxes flowId, so a null id throws NullPointerException.
		out.writeInt(flowId);
		out.writeInt(direction);
		out.writeLong(timeStamp);
	
		
	}

	@Override
	public void readExternal(ObjectInput in) throws ClassNotFoundException,
			IOException {
		// Any flag value other than 2, including 1, means no row identifier or MAC follow, and
		// those fields keep whatever they held before.
		int b = in.read();
		if(b==2){
			rowIdentifier = in.readUTF();
			mac = in.readUTF();
		}
		marker = in.readLong();
		flowId = in.readInt();
		direction = in.readInt();
		timeStamp = in.readLong();
	}

	
}
