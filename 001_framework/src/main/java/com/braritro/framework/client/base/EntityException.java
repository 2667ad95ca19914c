/*
 * Entity error type; the varargs constructor formats its message with String.format, while a lone
 * message string resolves to the plain constructor and is not formatted.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.BrariTroException;

import java.io.Serializable;

public class EntityException extends BrariTroException {

	public EntityException(Throwable t) {
		super(t);
	}

	public EntityException(Throwable t, Serializable... params) {
		super(t, params);
	}

	public EntityException(String message) {
		super(message);
	}

	public EntityException(String message, Object... args) {
		super(String.format(message, args));
	}

}
