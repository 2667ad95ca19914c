package com.braritro.framework.client.exception;

public class InvalidIPFormatException extends BrariTroException {
    public InvalidIPFormatException(String incorrectIp) {
        // The null cause makes the base constructor skip processCause, and the parameters become
        // an empty array.
        super(String.format("Invalid IP %1$s", incorrectIp), null);
    }

    public InvalidIPFormatException(Exception exception) {
        super(exception);
    }
}
