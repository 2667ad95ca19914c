package com.braritro.framework.client.exception;

import java.io.Serializable;

/**
 * Wraps an installer failure, either as a bare cause or with text and Serializable parameters that
 * getParameters returns.
 */
public class InstallerException extends BrariTroException {
    public InstallerException(Exception exception) {
        super(exception);
    }

    public InstallerException(Exception exception, String text, Serializable... parameters) {
        super(text, exception, parameters);
    }
}
