/*
 * Base checked exception of the framework, carrying a message, a cause and an optional array of
 * Serializable parameters returned by getParameters. Constructors that take a cause pass it to
 * processCause, which strips at most one wrapping layer before recording it. The recorded cause is
 * therefore often the inner failure rather than the wrapper that was thrown.
 */
package com.braritro.framework.client.exception;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.transaction.TransactionRolledbackException;

public class BrariTroException extends Exception {

    protected BrariTroException() {
    }

    protected BrariTroException(Throwable cause) {
        // The message is taken one level deeper when the cause has its own cause; a null cause
        // throws NullPointerException here.
        super(cause.getCause() != null ? cause.getCause().getLocalizedMessage() : cause.getLocalizedMessage());
        processCause(cause);

    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message != null) return message;
        else return getCause() != null ? getCause().getClass().getSimpleName() : "No message exception";
    }

    protected BrariTroException(String text) {
        super(text);
    }

    private Serializable[] parameters = null;


    protected BrariTroException(String text, Throwable cause, Serializable... parameters) {
        this(text, parameters);
        if (cause != null)
            processCause(cause);
    }

    private BrariTroException(String text, Serializable... parameters) {
        super(text);
        this.parameters = parameters;
    }

    protected BrariTroException(Throwable cause, Serializable... parameters) {
        this(cause);
        this.parameters = parameters;
    }

    /**
     * Only the first matching branch applies. EJBException is a RuntimeException, so its
     * causedByException is used only when getCause is null.
     */
    private void processCause(Throwable throwable) {
        if (throwable instanceof RuntimeException && throwable.getCause() != null)
            throwable = throwable.getCause();
        else if (throwable instanceof EJBException && ((EJBException) throwable).getCausedByException() != null)
            throwable = ((EJBException) throwable).getCausedByException();
        else if (throwable instanceof BrariTroException && throwable.getCause() != null)
            throwable = throwable.getCause();
        else if (throwable instanceof TransactionRolledbackException) {
            TransactionRolledbackException tre = (TransactionRolledbackException) throwable;
            if (tre.detail != null)
                throwable = tre.detail;
        }

        initCause(throwable);
    }

    public Serializable[] getParameters() {
        return parameters;
    }
}
