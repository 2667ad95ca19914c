/*
 * Checked exception for MIB parsing errors, carrying either a message or a wrapped cause.
 */
package com.braritro.powerpro.internet.client.exception;

public class MibParserException extends Exception {

    public MibParserException(Throwable cause) {
        super(cause);
    }

    public MibParserException(String message) {
        super(message);
    }
}
