/*
 * Runs SyslogMessageParser.parseMessage on raw syslog lines wrapped in a MessagePacket and checks
 * the property map it returns. "key: value" words become entries, some under SyslogMessageUtil
 * keys, and a bracketed word becomes the device type. The packet time is also stored, while
 * program tags and keys with no value are left out.
 */
package com.braritro.powerpro.syslog.server;

import com.braritro.powerpro.internet.mserver.syslog.SyslogMessageUtil;

import java.net.InetAddress;
import java.util.HashMap;

import junit.framework.TestCase;

public class SyslogMessageParserTest extends TestCase
{
	private static HashMap<String, Object> parse(String text) throws Exception
	{
		// The sender is always loopback and the time is always 1234L, which is the value later
		// expected under PACKET_TIMESTAMP.
		return SyslogMessageParser.parseMessage(new MessagePacket(text.getBytes("utf-8"), InetAddress.getLoopbackAddress(), 1234L));
	}

	public void testDhcpLine() throws Exception
	{
		HashMap<String, Object> properties = parse(
				"<30>Dec 14 22:40:00 lab dhcpd[321]: [host] mac: 00:11:22:aa:bb:cc ip: 10.20.0.5 lease-time: 3600 service_info: 01010702036a6f62  ddns_name: pc5\n");
		assertEquals("00:11:22:aa:bb:cc", properties.get(SyslogMessageUtil.DEVICE_MAC));
		assertEquals("10.20.0.5", properties.get(SyslogMessageUtil.DEVICE_IP));
		assertEquals("3600", properties.get(SyslogMessageUtil.LEASE_TIME));
		// service_info keeps its raw key with the colon; the double space before ddns_name must
		// not break the pairing.
		assertEquals("01010702036a6f62", properties.get("service_info:"));
		assertEquals("pc5", properties.get(SyslogMessageUtil.DEVICE_DDNS));
		assertEquals("[host]", properties.get(SyslogMessageUtil.DEVICE_TYPE));
		assertEquals(1234L, properties.get(SyslogMessageUtil.PACKET_TIMESTAMP));
		assertFalse(properties.containsKey("dhcpd[321]:"));
	}

	public void testPppLineAndWordsWithoutValues() throws Exception
	{
		// The line ends with "lease-time:" and no value, so that key must be absent. With no
		// bracketed word there is no device type either.
		HashMap<String, Object> properties = parse("pppd: user: alice ip: 10.30.0.9 ifname: ppp0 lease-time:");
		assertEquals("alice", properties.get("user:"));
		assertEquals("ppp0", properties.get("ifname:"));
		assertEquals("10.30.0.9", properties.get("ip:"));
		assertFalse(properties.containsKey("pppd:"));
		assertFalse(properties.containsKey("lease-time:"));
		assertFalse(properties.containsKey(SyslogMessageUtil.DEVICE_TYPE));
	}
}
