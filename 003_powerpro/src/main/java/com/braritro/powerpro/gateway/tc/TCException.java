/*
 * Checked failure for traffic control, such as an unknown interface.
 */
package com.braritro.powerpro.gateway.tc;

public class TCException extends Exception {

	private static final long serialVersionUID = 1L;

	public TCException(String message) {
		super(message);
	}
}
