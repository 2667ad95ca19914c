/*
 * The checked exception of the persistence layer, which FinderException refines for failed
 * lookups.
 */
package com.braritro.powerpro.agent.persistance;

public class PersistanceException extends Exception
{
	public PersistanceException(String message)
	{
		super(message);
	}

	public PersistanceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PersistanceException(Throwable cause)
	{
		super(cause);
	}
}
