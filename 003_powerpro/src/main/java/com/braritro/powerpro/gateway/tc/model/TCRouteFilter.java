/*
 * Builds a tc route classifier that matches on optional from and to realms and sends hits to the
 * flow class. Its handle string packs both realms into one number.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCRouteFilter extends TCFilter {

	private Integer fromRealm;
	private Integer toRealm;

	public TCRouteFilter(TCQueue parentQueue, TCClass flow, Integer fromRealm, Integer toRealm, int pref) {
		super(parentQueue, flow, pref);
		this.fromRealm = fromRealm;
		this.toRealm = toRealm;
	}

	@Override
    protected boolean appendHandle() {
		return false;
    }

	@Override
	public String generateTCParams() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.generateTCParams());
		builder.append(" route ");

		// Either realm may be null and is then left out.
		if (fromRealm != null) {
			builder.append(" from ").append(fromRealm);
		}

		if ( toRealm != null) {
			builder.append(" to ").append(toRealm);
		}

		// A flow class is required here; its handle becomes the flowid.
		builder.append(" flowid ").append(getFlow().getHandleAsString());
		return builder.toString();
	}


	@Override
	public String generateTCRemoveParams() {
	    StringBuilder buf = new StringBuilder();
	    buf.append(super.generateTCRemoveParams());
	    // Removal names only the classifier kind, with no realms.
	    buf.append(" route ");
	    return buf.toString();
	}

	public Integer getFromRealm() {
		return fromRealm;
	}

	@Override
	public String getHandleAsString() {
		// Realms 1 and 2 give 0x00010002; a null realm counts as 0.
		return String.format("0x%1$04x%2$04x", fromRealm != null? fromRealm : 0, toRealm != null? toRealm : 0);
	}

	public Integer getToRealm() {
		return toRealm;
	}






}
