/*
 * Tests the gateway's command-line parsing. One test parses short and long option forms inside the
 * test JVM and reads every value back. The others run main in a child JVM on the same class path,
 * because refused arguments and help end the process. They then check the child's exit code, its
 * standard output and its standard error.
 */
package com.braritro.powerpro.gateway;

import com.braritro.powerpro.iptables.IPNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;

public class ServerPropertiesTest extends TestCase
{
	public void testOptionsInBothForms() throws Exception
	{
		ServerProperties properties = new ServerProperties();
		// Short options take the next argument as their value and long ones take the text after
		// '='. The -i option given twice yields two interfaces, kept in the order given.
		properties.setArgs(new String[] { "-i", "veth0", "-i", "veth1", "-e", "up0", "--route-table=120", "-f", "IPSet", "-nf", "10.1.0.0/24",
				"--small-packets=pass", "-s", "mserver.lab", "--server-port=9100", "-id", "gate-1", "--db-directory=/tmp/db" });
		assertEquals(2, properties.getInternalInterfaces().size());
		assertEquals("veth1", properties.getInternalInterfaces().get(1));
		assertEquals("up0", properties.getExternalInterfaces().get(0));
		assertEquals("120", properties.getPropertiesValue(ServerProperties.Options.ROUTE_TABLE, "0"));
		// The value is given as IPSet on the command line and comes back lower-cased.
		assertEquals("ipset", properties.getMacFilterType());
		assertEquals("pass", properties.getSmallPacketsAction());
		assertTrue(properties.getNoFilterNetworks().contains(new IPNetwork("10.1.0.0/24")));
		assertEquals("mserver.lab", properties.getServerAddress());
		assertEquals(9100, properties.getServerPort());
		assertEquals("gate-1", properties.getAgentIdentifier());
		assertEquals("/tmp/db", properties.getDbDirectory());
		// Neither option is given, so these two values are the defaults the parser fills in.
		assertEquals("ifb0", properties.getVirtualinterface());
		assertEquals("iputils", properties.getArpingType());
	}

	/** Parses the arguments in a JVM of its own, since refusing them ends the process. */
	public static void main(String[] args)
	{
		new ServerProperties().setArgs(args);
		System.out.println("parsed");
	}

	private static String[] run(String... args) throws Exception
	{
		// Four leading slots hold the java binary, -cp, the test's class path and this class as
		// the main class, so the arguments start at index 4.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = ServerPropertiesTest.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).start();
		// Both streams are read to their end before waitFor, so the array returned holds the exit
		// code, the output and the error text, in that order.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), out, err };
	}

	public void testBadValuesAreRefusedWithTheUsage() throws Exception
	{
		String[] result = run("-i", "veth0", "-nf", "10.1.0.300/24");
		// Any nonzero exit passes. The error line goes to standard error and the usage text to
		// standard output, and parsing stops before main can print its marker.
		assertFalse("0".equals(result[0]));
		assertTrue(result[2], result[2].contains("Invalid value 10.1.0.300/24 for option -nf"));
		assertTrue(result[1], result[1].contains("--no-filter=network"));
		assertTrue(result[1], result[1].contains("--server=address"));
		assertFalse(result[1].contains("parsed"));

		result = run("--no-such-option=1");
		assertFalse("0".equals(result[0]));
		assertTrue(result[2], result[2].contains("Unknown option --no-such-option"));

		result = run("-rt");
		assertFalse("0".equals(result[0]));
		assertTrue(result[2], result[2].contains("Option -rt needs a value"));

		// Arguments that parse end with exit code 0 and the marker printed by main.
		result = run("-i", "veth0");
		assertEquals("0", result[0]);
		assertTrue(result[1].contains("parsed"));
	}

	public void testHelpShowsTheUsage() throws IOException, Exception
	{
		// Unlike refused arguments, --help prints the usage to standard output and exits with 0.
		String[] result = run("--help");
		assertEquals("0", result[0]);
		assertTrue(result[1], result[1].startsWith("PowerPro Gateway Version 1.2"));
		assertTrue(result[1], result[1].contains("--hot-spot=mode"));
	}
}
