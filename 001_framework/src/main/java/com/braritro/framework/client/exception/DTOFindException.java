package com.braritro.framework.client.exception;

public class DTOFindException extends BrariTroException {
    public DTOFindException(Throwable cause) {
        super(cause);
    }

    public DTOFindException(String text) {
        super(text);
    }

    public DTOFindException(Class type, Object pk, Throwable cause) {
        // The cause goes through the base constructor with no parameters; a null pk throws
        // NullPointerException before that.
        super(String.format("Unable to find object with type %1$s and primary key %2$s", type.getSimpleName(), pk.toString()), cause);
    }

}
