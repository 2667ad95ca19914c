/*
 * Checks that getDisplayName resolves "@class:key" by calling the named class's static getString
 * with the key, returns any other string unchanged, and returns null for null.
 */
package com.braritro.framework.client.util;

import junit.framework.TestCase;

public class MessagesHelperTest extends TestCase
{
	/**
	 * getDisplayName reaches this class by its name and calls its static getString(String).
	 */
	public static class Texts
	{
		public static String getString(String key)
		{
			return "text of " + key;
		}
	}

	public void testDisplayNamesResolveThroughTheMessagesClass() throws Exception
	{
		assertEquals("text of title", MessagesHelper.getDisplayName("@" + Texts.class.getName() + ":title"));
		assertEquals("plain", MessagesHelper.getDisplayName("plain"));
		assertNull(MessagesHelper.getDisplayName(null));
		try
		{
			// An unknown class name surfaces as ClassNotFoundException; there is no fallback to
			// the raw text.
			MessagesHelper.getDisplayName("@no.such.Messages:title");
			fail();
		}
		catch (ClassNotFoundException ex)
		{
		}
	}
}
