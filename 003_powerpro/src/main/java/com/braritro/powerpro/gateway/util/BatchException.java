/*
 * Checked exception with a fixed message, raised when a batch is started for a command that
 * already has one open.
 */
package com.braritro.powerpro.gateway.util;

public class BatchException extends Exception {
	private static final long serialVersionUID = 1L;

	public BatchException() {
		super("Can't start more then one batch for the same command!");
	}
}
