/*
 * Each constructor passes its argument straight to Exception and adds nothing else.
 */
package com.braritro.powerpro;

/**
 * Checked exception of the server's session beans. It carries either a wrapped cause or a message.
 */
public class PowerProException extends Exception
{
	public PowerProException(Throwable cause)
	{
		super(cause);
	}

	public PowerProException(String message)
	{
		super(message);
	}
}
