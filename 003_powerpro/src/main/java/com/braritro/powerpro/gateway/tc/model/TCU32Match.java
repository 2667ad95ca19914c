/*
 * Holds the four parts of one extra u32 match, size keyword, value, mask and byte offset, which
 * TCU32Filter formats into a match clause.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCU32Match {
	/**
	 * match size. (u32, u16, u8, ...)
	 */
	private String size;

	public String getSize() {
		return size;
	}

	private String value;

	public String getValue() {
		return value;
	}

	private String mask;

	public String getMask() {
		return mask;
	}

	public int getAt() {
		return at;
	}

	private int at;

	public TCU32Match(String size, String value, String mask, int at) {
		this.size = size;
		this.value = value;
		this.mask = mask;
		this.at = at;
	}


}
