/*
 * Models one host's entry in a divisor's hash table: a u32 filter with a /32 selector for one
 * address, placed in bucket divisorHandle:index:, where the index is the host part of that
 * address.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.iptables.IPNetwork;

public class TCHashTableElement extends TCU32Filter {

	public static int calculateTableIndex(String ip, IPNetwork network) throws InvalidIPFormatException {
		return (int) (IPUtils.ipStringToLong(ip) & (0xffffffffl ^ network.getNetworkMask()));
	}

	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	private TCHashTable hashTable;
	private int tableIndex;

	/**
	 * Leaves tableIndex 0 and sets no address selector; setTableIndex supplies the index.
	 */
	public TCHashTableElement(TCHashTable hashTable, TCClass flow) throws InvalidIPFormatException {
		super(hashTable.getParentQueue(), flow, hashTable.getPref());
		this.hashTable = hashTable;

	}

	public TCHashTableElement(TCHashTable hashTable, TCClass flow, String ip, TrafficDirection direction) throws InvalidIPFormatException {
		super(hashTable.getParentQueue(), flow, hashTable.getPref());

		switch (direction) {
			case UPLOAD : {
				setSourceIp(ip + "/32");
				break;
			}
			case DOWNLOAD : {
				setDestIp(ip + "/32");
				break;
			}
		}
		this.hashTable = hashTable;

		int iip = calculateTableIndex(ip, hashTable.getDivisorFilter().getNetwork());

		this.tableIndex = iip;
	}

	public int getTableIndex() {
		return this.tableIndex;
	}

	@Override
	protected void filterTypeAppended(StringBuilder buf) {
		super.filterTypeAppended(buf);
		// Runs right after " u32 " in the inherited command, so divisor handle 2 and index 37 give
		// " ht 2:25:".
		buf.append(" ht ").append(getHandleAsString());
	}

	@Override
	public String generateTCRemoveParams() {
	    // The node handle in the removal text comes from the sub-index that
	    // TCHashTable.addHashElement assigns.
	    return super.generateTCRemoveParams();
	}

	@Override
	public String getHandleAsString() {
		return String.format("%1$x:%2$x:", this.hashTable.getDivisorFilter().getHandle(), tableIndex);
	}

}
