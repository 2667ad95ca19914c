package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.BrariTroException;

public class NotRemovedException extends BrariTroException {

    /**
     * default constructor
     */
    public NotRemovedException() {
    }

    /**
     * @param reason the reason details.
     */
    public NotRemovedException(String reason) {
        super(reason);
    }

    /**
     * reason is a String.format pattern filled with args, and a malformed pattern throws here.
     */
    public NotRemovedException(String reason, Object... args) {
		super(String.format(reason, args));
	}

	/**
     * Return the reason details.
     * 
     * @return the reason details.
     */
    public String getReason() {
        return getMessage();
    }
}
