package com.braritro.framework.client.exception;

import javax.transaction.RollbackException;

/**
 * A RollbackException whose only content is the cause that initCause records.
 */
public class PerformRollbackException extends RollbackException {

    public PerformRollbackException(Throwable cause) {
        initCause(cause);
    }

}
