/*
 * Checked exception for the serialization methods; it only wraps a cause.
 */
package com.braritro.framework.client.base;

@SuppressWarnings({"ProcessedExceptionNotPublicInspection"})
public class SerializationException extends Exception {

	public SerializationException(Throwable inCause) {
		super(inCause);
	}
}
