package com.braritro.framework.client.exception;

/**
 * Has no message or cause, so getMessage returns the fixed fallback text.
 */
public class DuplicateString extends BrariTroException {

}
