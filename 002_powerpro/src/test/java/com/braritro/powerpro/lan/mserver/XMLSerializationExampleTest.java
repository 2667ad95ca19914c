/*
 * Runs XMLSerializationTest.main with both output streams captured. It then checks that nothing
 * went to the error stream and that the printed XML holds the flow's name, network address and row
 * identifier.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class XMLSerializationExampleTest extends TestCase
{
	public void testExampleRoundTripsAFlowDescriptor()
	{
		// The original streams are restored in finally, so a throwing main does not leave later
		// tests writing into these buffers.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(errors, true));
		try
		{
			XMLSerializationTest.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString();
		assertEquals("", errors.toString());
		assertTrue(text, text.contains("<string>test flow</string>"));
		assertTrue(text, text.contains("<string>192.168.2.0</string>"));
		assertTrue(text, text.contains("<string>ROWIDENTIFIER</string>"));
		// Checks only that the output ends with "FlowDescriptor@" plus whatever follows the last
		// '@', the shape of Object.toString.
		assertTrue(text, text.trim().endsWith("FlowDescriptor@" + text.trim().substring(text.trim().lastIndexOf('@') + 1)));
	}
}
