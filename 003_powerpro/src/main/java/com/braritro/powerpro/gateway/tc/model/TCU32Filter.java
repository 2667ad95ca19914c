/*
 * Builds tc u32 filter parameters: the classifier keyword, a subclass hook for table placement,
 * then source and destination prefixes, extra raw matches, flowid, police and action clauses, in
 * that fixed order. Removal names the node by 800 plus the sub-index, and a null handle string
 * keeps these filters out of a parent's handle map.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.framework.util.client.StringUtil;

import java.util.ArrayList;

public class TCU32Filter extends TCFilter {

	private String sourceIp;

	private String destIp;

	public String getDestIp() {
		return destIp;
	}

	public void setDestIp(String destIp) {
		this.destIp = destIp;
	}

	private ArrayList<String> actions = new ArrayList<String>();

	/**
	 * Default 0 gives node handle 800 on removal.
	 */
	private int subIndex = 0;


	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

	/**
	 * Returned as the live list, so callers add policies by changing it.
	 */
	private ArrayList<String> policies = new ArrayList<String>();

	public ArrayList<String> getPolicies() {
		return policies;
	}

	private ArrayList<TCU32Match> matchValues = new ArrayList<TCU32Match>();

	public TCU32Filter(TCQueue parentQueue, TCClass flow, int pref) {
		super(parentQueue, flow, pref);
	}

	@Override
    protected boolean appendHandle() {
		return false;
	}

	public void addMatchValue(TCU32Match match) {
		matchValues.add(match);
	}

	/**
	 * Empty here; subclasses insert text right after " u32 ".
	 */
	protected void filterTypeAppended(StringBuilder buf) {

	}

	@Override
	public String generateTCParams() {
		StringBuilder buf = new StringBuilder(super.generateTCParams());

		buf.append(" u32 ");
		filterTypeAppended(buf);

		// Each selector, ip src, ip dst and every extra match, has its own "match" keyword.
		if (!StringUtil.isEmpty(sourceIp)) {
			buf.append(" match ip src ").append(sourceIp);
		}

		if (!StringUtil.isEmpty(destIp)) {
			buf.append(" match ip dst ").append(destIp);
		}

		for (TCU32Match match : matchValues) {
		    // Size u16, value 0x0800, mask 0xffff and offset 12 give " match u16 0x0800 0xffff at
		    // 12".
		    String matchStr = String.format(" match %1$s %2$s %3$s at %4$d", match.getSize(), match.getValue(), match.getMask(), match.getAt());
		    buf.append(matchStr);
		}


		// Left out when no flow class is set, as for the hashing filter, which only links.
		if (getFlow() != null) {
		    buf.append(" flowid ").append(getFlow().getHandleAsString());
		}

		if (!policies.isEmpty()) {
			for (String policy : policies) {
				 buf.append(" police ").append(policy);
			}
		}

		if (!actions.isEmpty()) {
			for (String action : actions) {
				 buf.append(" action ").append(action);
			}
		}

	    return buf.toString();
	}


	@Override
	public String generateTCRemoveParams() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.generateTCRemoveParams());
		// Sub-index 1 gives "801"; %03x pads to three hex digits, and sums past 0xfff print four.
		builder.append(String.format("%1$03x", 0x800 + subIndex));
		builder.append(" u32 ");
		return builder.toString();
	}


	public ArrayList<String> getActions() {
		return actions;
	}

	@Override
	public String getHandleAsString() {
		return null;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

}
