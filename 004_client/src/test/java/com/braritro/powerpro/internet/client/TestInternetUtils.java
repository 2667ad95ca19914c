/*
 * Tests IPv4 and MAC address helpers: checkIP and checkMac decide whether strings are valid, and
 * the other calls convert between dotted or colon text and packed long values. Each scenario sits
 * in its own bare block, so local names can repeat inside one test method. A block either compares
 * a helper's result with assertEquals or expects a checked exception for a bad group. setUp and
 * tearDown only call the superclass, so the tests share no state and need no order.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;

import junit.framework.TestCase;

public class TestInternetUtils extends TestCase {

	/**
	 * JUnit 3 passes the test method name here, and TestCase uses it to pick which method to run.
	 */
	public TestInternetUtils(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCheckIP(){
		{//Normal
			String ip = "192.168.10.15";
			boolean acceptEmpty = false;
			boolean expectedReturn = true;
			boolean actualReturn;
			actualReturn = IPUtils.checkIP(ip, acceptEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{//Wrong IP format
			// An empty string must fail when acceptEmpty is false.
			String ip = "";
			boolean acceptEmpty = false;
			boolean expectedReturn = false;
			boolean actualReturn = IPUtils.checkIP(ip, acceptEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{//To high IP
			// This string has a group above 255 and only three groups, so either rule could make
			// it fail.
			String ip = "256.15.22";
			boolean acceptEmpty = false;
			boolean expectedReturn = false;
			boolean actualReturn = IPUtils.checkIP(ip, acceptEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
	}
	
	public void testCheckMac(){
		{//Normal
			// Single-digit groups such as "0" and "F" are accepted.
			String macAddress = "0:F:10:22:99:AB";
			boolean canBeEmpty = false;
			boolean expectedReturn = true;
			boolean actualReturn;
			actualReturn = InternetUtils.checkMac(macAddress, canBeEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{//empty
			String macAddress = "";
			boolean canBeEmpty = false;
			boolean expectedReturn = false;
			boolean actualReturn = InternetUtils.checkMac(macAddress, canBeEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{//empty and can be empty
			// The same empty input as the block above passes once canBeEmpty is true.
			String macAddress = "";
			boolean canBeEmpty = true;
			boolean expectedReturn = true;
			boolean actualReturn = InternetUtils.checkMac(macAddress, canBeEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{//wrong mac
			// canBeEmpty only exempts empty input; non-hex groups still fail.
			String macAddress = "TR:AA:BB:QQ:1:2";
			boolean canBeEmpty = true;
			boolean expectedReturn = false;
			boolean actualReturn = InternetUtils.checkMac(macAddress, canBeEmpty);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		
	}

	public void testIpLongToString1() {
		{	//to string
			// 0xF0F0F0F0, one byte per octet.
			long ip = 4042322160l;
			String expectedReturn = "240.240.240.240";
			String actualReturn = IPUtils.ipLongToString(ip);
			assertEquals("return value", expectedReturn, actualReturn);
		}
	}

	public void testIpStringToLong() throws InvalidIPFormatException {
		{	//to long
			String str = "10.0.0.1";
			// 10 * 2^24 + 1.
			long expectedReturn = 167772161l;
			long actualReturn = IPUtils.ipStringToLong(str);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{	//to long
			String str = "255.0.15.1";
			// 255 * 2^24 + 15 * 256 + 1.
			long expectedReturn = 4278193921l;
			long actualReturn;
			actualReturn = IPUtils.ipStringToLong(str);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{	//to long
			String str = "255.0.15.999";
			long expectedReturn = 4278193921l;
			long actualReturn;
			try{
				actualReturn = IPUtils.ipStringToLong(str);
				// Reaching this fails the test. The failure is an Error, so the catch below does
				// not swallow it.
				assertTrue("exception not thrown", false);
			}catch (InvalidIPFormatException ex) {
				// The message is printed only to show it; reaching this catch is what makes the
				// block pass.
				System.out.println(ex.getMessage());
				assertTrue("exception thrown", true);
			}
		}
	}
	/**
	 * Only the second block expects the exception; if the first block threw it, the test would
	 * fail.
	 */
	public void testMacStringToLong() throws InvalidMacAddress {
		{	//to long
			String mac = "03:05:99:11:23:FF";
			// 0x030599 1123FF traced as 3*2^40 + 5*2^32 + 153*2^24 + 17*2^16 + 35*256 + 255 gives
			// 3322577757183.
			long expectedReturn = 3322577757183l;
			long actualReturn = InternetUtils.macStringToLong(mac);
			assertEquals("return value", expectedReturn, actualReturn);
		}
		{	//to long
			// "FFF" is 4095, above the 255 limit for a byte.
			String mac = "03:FFF:99:11:23:FF";
			long expectedReturn = 3322577757183l;
			long actualReturn;
			try{
				actualReturn = InternetUtils.macStringToLong(mac);
				assertTrue("exception not thrown", false);
			}catch (InvalidMacAddress ex) {
				System.out.println(ex.getMessage());
				assertTrue("exception thrown", true);
			}
		}
	}

	public void testMacLongToString() {
		{	//to string
			// 1086912012867 is 0x00FD11012243, and the result is expected in lowercase with each
			// byte padded to two digits, including the leading 00.
			assertEquals("00:fd:11:01:22:43", InternetUtils.macLongToString(1086912012867l));
		}
	}

}
