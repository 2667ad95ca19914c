package com.braritro.framework.client.exception;

/**
 * Built from a text or from a cause, which the base class unwraps for its message.
 */
public class FrameworkException extends BrariTroException {
    public FrameworkException(Throwable cause) {
        super(cause);
    }

    public FrameworkException(String text) {
        super(text);
    }
}
