package com.braritro.framework.client.exception;

/**
 * No fields or constructors, so getMessage returns the base class fallback text.
 */
public class NotMyObjectException extends BrariTroException {

}
