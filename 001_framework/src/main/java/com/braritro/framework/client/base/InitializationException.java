/*
 * Checked exception for failed initialization, built from a message, a cause, or both.
 */
package com.braritro.framework.client.base;

public class InitializationException extends Exception {
    public InitializationException(Exception e) {
        super(e);
    }

    public InitializationException(String message, Exception e) {
        super(message, e);
    }

    public InitializationException(String message) {
        super(message);
    }
}
