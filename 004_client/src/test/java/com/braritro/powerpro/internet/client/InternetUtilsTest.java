/*
 * Pins InternetUtils' MAC, traffic-size and network-membership behaviour, InetHostType's bit-set
 * mapping and Messages lookups. Each test converts both ways and probes edge input: short or
 * padded MACs, null or blank text, bad units and a zero mask.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.internet.client.dto.InetNetworkDTO;

import java.util.Arrays;

import junit.framework.TestCase;

public class InternetUtilsTest extends TestCase
{
	public void testMacAddresses() throws Exception
	{
		// Single-digit octets and mixed case are accepted, and printing pads each octet to two
		// lowercase hex digits.
		int[] bytes = InternetUtils.macStringToByte("0:1A:2b:3C:4d:FF");
		assertTrue(Arrays.equals(new int[] { 0, 0x1a, 0x2b, 0x3c, 0x4d, 0xff }, bytes));
		assertEquals("00:1a:2b:3c:4d:ff", InternetUtils.macByteToString(bytes));
		assertEquals("00:1a:2b:3c:4d:ff", InternetUtils.macLongToString(InternetUtils.macStringToLong("0:1A:2b:3C:4d:FF")));
		// Bare hex is grouped in pairs, and short input is padded with zeros, so 001122a becomes
		// 00:11:22:a0:00:00.
		assertEquals("00:11:22:aa:bb:cc", InternetUtils.fixMac("001122aabbcc"));
		assertEquals("00:11:22:a0:00:00", InternetUtils.fixMac("001122a"));
		assertNull(InternetUtils.fixMac(null));
		// With true a blank string passes; with false null fails, and so do five octets or non-hex
		// digits.
		assertTrue(InternetUtils.checkMac(" ", true));
		assertFalse(InternetUtils.checkMac(null, false));
		assertFalse(InternetUtils.checkMac("00:11:22:33:44", false));
		assertFalse(InternetUtils.checkMac("00:11:22:33:44:zz", false));
	}

	public void testMalformedMacIsRefused()
	{
		// Seven octets, a negative octet and an octet over 255 must each throw InvalidMacAddress
		// whose message ends with the input.
		for (String bad : new String[] { "00:11:22:33:44:55:66", "00:11:22:33:44:-1", "00:11:22:33:44:100" })
		{
			try
			{
				InternetUtils.macStringToLong(bad);
				fail(bad);
			}
			catch (InvalidMacAddress ex)
			{
				assertEquals("Invalid mac address " + bad, ex.getMessage());
			}
		}
	}

	public void testTrafficSizes()
	{
		// Results are in KB and units ignore case and spaces: 120 mb gives 120*1024 = 122880 and 2
		// GB gives 2*1024*1024. A missing or unknown unit, or no number, gives null.
		assertEquals(Long.valueOf(122880), InternetUtils.strTrafficToLong(" 120 mb "));
		assertEquals(Long.valueOf(12), InternetUtils.strTrafficToLong("12KB"));
		assertEquals(Long.valueOf(2L * 1024 * 1024), InternetUtils.strTrafficToLong("2 GB"));
		assertNull(InternetUtils.strTrafficToLong("120"));
		assertNull(InternetUtils.strTrafficToLong("120 TB"));
		assertNull(InternetUtils.strTrafficToLong("MB"));
		assertNull(InternetUtils.strTrafficToLong("  "));
		// These cases show the largest unit that divides evenly being chosen, so 2048 is 2MB while
		// 1536 stays 1536KB. The double form prints 1536 as 1.50MB in the default locale.
		assertEquals("unlimited", InternetUtils.getTrafficAsString(null));
		assertEquals("2MB", InternetUtils.getTrafficAsString(2048L));
		assertEquals("1536KB", InternetUtils.getTrafficAsString(1536L));
		assertEquals("3GB", InternetUtils.getTrafficAsString(3L * 1024 * 1024));
		assertEquals(String.format("%1$.2fMB", 1.5), InternetUtils.getTrafficAsDoubleString(1536L));
		assertEquals("", InternetUtils.getTrafficAsDoubleString(null));
	}

	public void testAddressesOfANetwork() throws Exception
	{
		InetNetworkDTO network = new InetNetworkDTO();
		// The address is .77 with mask .192, and 77 AND 192 = 64, so the block runs .64 to .127.
		// Both ends are in and the neighbours .63 and .128 are out.
		network.setNetworkAddress(IPUtils.ipStringToLong("192.168.10.77"));
		network.setNetworkMask(IPUtils.ipStringToLong("255.255.255.192"));
		assertTrue(InternetUtils.isIpFromNetwork("192.168.10.64", network));
		assertTrue(InternetUtils.isIpFromNetwork("192.168.10.127", network));
		assertFalse(InternetUtils.isIpFromNetwork("192.168.10.128", network));
		assertFalse(InternetUtils.isIpFromNetwork("192.168.10.63", network));

		// A zero mask keeps no bits, so every address matches.
		network.setNetworkMask(0L);
		assertTrue(InternetUtils.isIpFromNetwork("8.8.8.8", network));
	}

	public void testHostTypesAndTheirNames()
	{
		// Bits map in the order dynamic, pseudo-dynamic, pseudo-static, static. So 5 (bits 0 and
		// 2) gives dynamic and pseudo-static, and pseudo-dynamic with static gives 2 + 8 = 10.
		assertTrue(Arrays.equals(new InetHostType[] { InetHostType.DYNAMIC_HOST, InetHostType.PSEUDO_STATIC_HOST }, InetHostType.fromSet(5)));
		assertEquals(0, InetHostType.fromSet(0).length);
		assertEquals(4, InetHostType.fromSet(0xFF).length);
		assertEquals(10, InetHostType.toSet(new InetHostType[] { InetHostType.PSEUDO_DYNAMIC_HOST, InetHostType.STATIC_HOST }));
		assertEquals("STATIC_HOST", InetHostType.STATIC_HOST.toString());
		assertEquals("PSEUDO_DYNAMIC_HOST", Messages.getString("InetHostType.1"));
		// An unknown key returns !missing! instead of throwing.
		assertEquals("!missing!", Messages.getString("missing"));
	}
}
