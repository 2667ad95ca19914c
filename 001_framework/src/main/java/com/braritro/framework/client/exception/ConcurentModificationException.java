package com.braritro.framework.client.exception;

import com.braritro.framework.client.base.EntityException;

/**
 * Adds the primary key and class of the object concerned; the one-argument constructor leaves both
 * null.
 */
public class ConcurentModificationException extends EntityException {

    private Object pk;

    private Class objectType;

    public ConcurentModificationException(String text) {
        super(text);
    }

    public ConcurentModificationException(String text, Object pk, Class objectType) {
        super(text);
        this.pk = pk;
        this.objectType = objectType;
    }

    public Object getPk() {
        return pk;
    }

    public Class getObjectType() {
        return objectType;
    }
}
