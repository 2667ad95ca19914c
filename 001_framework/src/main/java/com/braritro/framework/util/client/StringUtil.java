/*
 * Null-safe emptiness check that treats whitespace-only text as empty: a tab plus two spaces
 * counts as empty, " a " does not.
 */
package com.braritro.framework.util.client;

public class StringUtil
{
	/**
	 * A null string, and one of blanks only, count as empty.
	 */
	public static boolean isEmpty(String value)
	{
		return value == null || value.trim().length() == 0;
	}
}
