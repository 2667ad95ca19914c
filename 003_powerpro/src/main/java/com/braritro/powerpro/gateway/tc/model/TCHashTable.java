/*
 * Builds a tc u32 filter in the root table 800:: that sends packets of one IPv4 network into the
 * hash table of a TCDivisor, and files the per-host entries of that table. The direction given at
 * construction decides whether source or destination addresses are matched and hashed. Entries are
 * kept in buckets keyed by host-part index, each entry gets a sub-index in its bucket, and one
 * shared remove listener drops an entry from its bucket when its removeObject runs.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.iptables.IPNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TCHashTable extends TCU32Filter {

	private TCDivisor divisorFilter;
	/**
	 * Keys appear only once an entry with that index is added; lists keep insertion order.
	 */
	private HashMap<Integer, ArrayList<TCHashTableElement>> hasTableElements = new HashMap<Integer, ArrayList<TCHashTableElement>>();

	/**
	 * Set the hash key mask. for  Example 0x000000ff => hashkey has 8 bits or '256' max value
	 */
	private String hashKeyMask;
	public String getHashKeyMask() {
		return hashKeyMask;
	}

	public void setHashKeyMask(String hashKeyMask) {
		this.hashKeyMask = hashKeyMask;
	}

	private int hashPosition;
	private TrafficDirection direction;

	public int getHashPosition() {
		return hashPosition;
	}

	public void setHashPosition(int hashPosition) {
		this.hashPosition = hashPosition;
	}

	/**
	 * Leaves direction null, hashPosition 0, hashKeyMask unset and no address selector; only queue
	 * and pref come from the divisor.
	 */
	public TCHashTable(TCDivisor divisorFilter){
		super(divisorFilter.getParentQueue(), null, divisorFilter.getPref());
		this.divisorFilter = divisorFilter;
	}

	public TCHashTable(TCDivisor divisorFilter, TrafficDirection direction){
		super(divisorFilter.getParentQueue(), null, divisorFilter.getPref());
		this.divisorFilter = divisorFilter;
		this.direction = direction;

		// For a network from 0x0a000000 to 0x0a0000ff, netSize is 255 and the mask is 0x000000ff,
		// the low 8 bits of the hashed word.
		int netSize = (int) (divisorFilter.getNetwork().getEnd() - divisorFilter.getNetwork().getBegin());
		this.hashKeyMask = String.format("0x%1$08x", netSize);

		switch (direction) {
			case UPLOAD : {
				setSourceIp(String.format("%1$s/%2$d", IPUtils.ipLongToString(divisorFilter.getNetwork().getBegin()), divisorFilter.getNetwork().getMaskBits()));
				this.hashPosition = 12;
				break;
			}
			case DOWNLOAD : {
				setDestIp(String.format("%1$s/%2$d", IPUtils.ipLongToString(divisorFilter.getNetwork().getBegin()), divisorFilter.getNetwork().getMaskBits()));
				this.hashPosition = 16;
				break;
			}
		}


	}

	/**
	 * Generate a hash table using parent divisor
	 * @param listener
	 * @throws IOException
	 * @throws TCException
	 * @throws InvalidIPFormatException
	 */
	public void generateHashTableElements(HashTableListener listener) throws IOException, TCException, InvalidIPFormatException {
		IPNetwork network = divisorFilter.getNetwork();
		// The bounds are inclusive, so a /24 yields 256 entries, none with a flow class.
		for (long ip = network.getBegin(); ip <= network.getEnd(); ip++) {
			String strIp = IPUtils.ipLongToString(ip);
			createHashTableElement(listener, strIp, null);
		}
	}

	/**
	 * The listener runs before filing, so it sees the sub-index still at its default of 0.
	 */
	public TCHashTableElement createHashTableElement(HashTableListener listener, String ip, TCClass flow) throws IOException, TCException, InvalidIPFormatException {
		TCHashTableElement element = new TCHashTableElement(this, flow, ip, this.direction);
		if (listener != null) {
			listener.elementCreated(element);
		}
		addHashElement(element);
		return element;
	}

	public void addHashElement(TCHashTableElement element) {

		Integer elementIndex = element.getTableIndex();
		ArrayList<TCHashTableElement> hashElementList = hasTableElements.get(elementIndex);
		if (hashElementList == null) {
			hashElementList = new ArrayList<TCHashTableElement>();
			hasTableElements.put(elementIndex, hashElementList);
		}
		// The sub-index is the lowest one that no element of the bucket holds, as tc gives the
		// lowest free node handle. It feeds the 0x800-based node handle used on removal.
		HashSet<Integer> taken = new HashSet<Integer>();
		for (TCHashTableElement other : hashElementList) {
			taken.add(other.getSubIndex());
		}
		// With sub-indexes 0 and 2 taken, the loop stops at 1, so a gap left by a removed entry is
		// filled first.
		int subIndex = 0;
		while (taken.contains(subIndex)) {
			subIndex++;
		}
		element.setSubIndex(subIndex);
		hashElementList.add(element);
		// A bucket emptied through this listener stays in the map as an empty list.
		element.addRemoveListener(this.elementRemoveListener);
	}

	private TCObjectRemoveListener elementRemoveListener  = new TCObjectRemoveListener() {
		@Override
		public void objectRemoved(TCObject object) {
			if (!(object instanceof TCHashTableElement)) {
				return;
			}
			TCHashTableElement element = (TCHashTableElement) object;
			ArrayList<TCHashTableElement> elementsList = hasTableElements.get(element.getTableIndex());
			if (elementsList != null) {
				elementsList.remove(element);
			}
		}
	};

	public ArrayList<TCHashTableElement> getTableElements(String ip) throws InvalidIPFormatException{

		long iplong = IPUtils.ipStringToLong(ip);
		// Addresses outside the divisor network give null, since their host part names no bucket
		// of this table.
		if (divisorFilter.getNetwork().contains(iplong)) {
			return getTableElements(TCHashTableElement.calculateTableIndex(ip, divisorFilter.getNetwork()));
		}

		return null;

	}

	public ArrayList<TCHashTableElement> getTableElements(int tableIndex) {

		if (hasTableElements.containsKey(tableIndex)) {
			// A copy, so callers may remove entries while iterating; null means no entry with this
			// index was ever added.
			return new ArrayList<TCHashTableElement>(hasTableElements.get(tableIndex));
		}

		return null;

	}

	@Override
	public String generateTCParams() {
		StringBuilder buf = new StringBuilder(super.generateTCParams());
		// With a source-matched /24 and divisor handle 2 this adds " ht 800:: hashkey mask
		// 0x000000ff at 12 link 2:".
		buf.append(" ht ").append("800::");
	    buf.append(" hashkey mask ").append(this.hashKeyMask).append(" at ").append(this.hashPosition);
	    buf.append(" link ").append(String.format("%1$x:", this.divisorFilter.getHandle()));
		return buf.toString();
	}

	public TCDivisor getDivisorFilter() {
		return divisorFilter;
	}
}
