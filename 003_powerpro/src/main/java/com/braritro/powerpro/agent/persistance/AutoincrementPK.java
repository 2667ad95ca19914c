/*
 * Holds the highest key seen so far and steps it by one for each new key. Both methods are
 * synchronized, so keys handed out concurrently never repeat.
 */
package com.braritro.powerpro.agent.persistance;

/**
 * Generates the numeric primary keys of a table: each key is one above the highest key so far.
 */
public class AutoincrementPK
{
	private final Class<? extends Number> keyClass;
	/**
	 * Starts at 0, so a table with no keys gets 1 first.
	 */
	private long lastKey;

	/**
	 * @param keyClass Integer or Long, the class of the keys handed out
	 */
	public AutoincrementPK(Class<? extends Number> keyClass)
	{
		this.keyClass = keyClass;
	}

	public synchronized void initializePKGenerator(Object[] existingKeys)
	{
		// Only ever raises lastKey. With existing keys 3 and 7, nextPK returns 8. Every key must
		// be a Number and not null.
		for (Object key : existingKeys)
			lastKey = Math.max(lastKey, ((Number) key).longValue());
	}

	public synchronized Object nextPK()
	{
		lastKey++;
		// Any keyClass other than Integer yields a Long. The int cast keeps only the low 32 bits
		// once lastKey passes Integer.MAX_VALUE.
		if (keyClass == Integer.class)
			return Integer.valueOf((int) lastKey);
		return Long.valueOf(lastKey);
	}
}
