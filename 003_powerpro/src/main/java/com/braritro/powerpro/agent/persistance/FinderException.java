/*
 * A PersistanceException subclass, so callers can catch a failed lookup apart from other storage
 * errors.
 */
package com.braritro.powerpro.agent.persistance;

/**
 * An entity that was looked for could not be found or read.
 */
public class FinderException extends PersistanceException
{
	public FinderException(String message)
	{
		super(message);
	}

	public FinderException(Throwable cause)
	{
		super(cause);
	}
}
