package com.braritro.framework.client.exception;

import java.io.Serializable;

public class UnsupportedDatabaseException extends BrariTroException {
    public UnsupportedDatabaseException(String text, Serializable... parameters) {
        // The cause is null, so processCause is skipped and only text and parameters are kept.
        super(text, null, parameters);
    }
}
