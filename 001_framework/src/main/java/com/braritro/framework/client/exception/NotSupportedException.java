package com.braritro.framework.client.exception;

/**
 * Carries only the given text; it has no cause and no parameters.
 */
public class NotSupportedException extends BrariTroException {
    public NotSupportedException(String text) {
        super(text);
    }


}
