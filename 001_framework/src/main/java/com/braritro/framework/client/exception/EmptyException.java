package com.braritro.framework.client.exception;

/**
 * Built with neither message nor cause; getMessage falls back to fixed text.
 */
public class EmptyException extends BrariTroException {

}
