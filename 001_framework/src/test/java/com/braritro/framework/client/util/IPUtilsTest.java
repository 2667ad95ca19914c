/*
 * Checks IPUtils conversions between dotted-quad strings and 32-bit values held in a long, the
 * refusal of malformed input, the checkIP validator and the netmask helpers. Every call is to a
 * static method, so the tests share no state.
 */
package com.braritro.framework.client.util;

import com.braritro.framework.client.exception.InvalidIPFormatException;

import junit.framework.TestCase;

public class IPUtilsTest extends TestCase
{
	public void testAddressesConvertBothWays() throws Exception
	{
		long ip = IPUtils.ipStringToLong(" 192.168.1.10 ");
		assertEquals(0xC0A8010AL, ip);
		assertEquals("192.168.1.10", IPUtils.ipLongToString(ip));
		assertEquals(Long.valueOf(ip), IPUtils.ipStringToLong2("192.168.1.10"));
		// The boxed variants pass null through as null, while ipStringToLong turns null into 0.
		assertNull(IPUtils.ipStringToLong2(null));
		assertNull(IPUtils.ipLongToString((Long) null));
		assertEquals(0, IPUtils.ipStringToLong(null));
		// The "/24" suffix is accepted, and the address part alone gives 0xC0A80100.
		assertEquals(0xC0A80100L, IPUtils.ipWithPortStringToLong("192.168.1.0/24"));
	}

	public void testMalformedAddressesAreRefused()
	{
		for (String bad : new String[] { "192.168.1", "192.168.1.256", "192.168.a.1", "192.168.1.0" })
		{
			try
			{
				// The last case is a valid address without the suffix, so it goes to
				// ipWithPortStringToLong, which requires one.
				if (bad.equals("192.168.1.0"))
					IPUtils.ipWithPortStringToLong(bad);
				else
					IPUtils.ipStringToLong(bad);
				fail(bad);
			}
			catch (InvalidIPFormatException ex)
			{
			}
		}
	}

	public void testCheckIP()
	{
		assertTrue(IPUtils.checkIP("10.0.0.1", false));
		// A true second argument lets a blank string pass; with false the same string fails.
		assertTrue(IPUtils.checkIP("  ", true));
		assertFalse(IPUtils.checkIP("  ", false));
		assertFalse(IPUtils.checkIP(null, false));
		assertFalse(IPUtils.checkIP(".10.0.1", false));
		assertFalse(IPUtils.checkIP("10.0.0.1.", false));
		assertFalse(IPUtils.checkIP("10.0.300.1", false));
		assertFalse(IPUtils.checkIP("10.0.x.1", false));
	}

	public void testMasks() throws Exception
	{
		assertTrue(IPUtils.isValidNetMask("255.255.255.0"));
		assertTrue(IPUtils.isValidNetMask("255.255.252.0"));
		assertFalse(IPUtils.isValidNetMask("255.0.255.0"));
		assertFalse(IPUtils.isValidNetMask("255.253.0.0"));
		assertFalse(IPUtils.isValidNetMask("255.255"));
		assertEquals(24, IPUtils.calcualateMaskFields(IPUtils.ipStringToLong("192.168.1.0"), IPUtils.ipStringToLong("255.255.255.0")));
		assertEquals(22, IPUtils.calcualateMaskFields(IPUtils.ipStringToLong("10.0.4.0"), IPUtils.ipStringToLong("255.255.252.0")));
	}
}
