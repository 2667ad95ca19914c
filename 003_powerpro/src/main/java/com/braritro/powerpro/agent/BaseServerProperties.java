/*
 * Turns an agent's command line into the database directory, agent identifier, server address and
 * server port; every value except the address has a default. setArgs walks the arguments once,
 * takes each option's value from after "=" or from the next argument, and passes it to
 * processParam. Subclasses extend the options by overriding the two recognise methods and
 * processParam. verifyOptionValues is a separate check, run after setArgs. Every error path prints
 * and calls System.exit, so on failure these methods do not return.
 */
package com.braritro.powerpro.agent;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line options of an agent. Options take the forms "-x value" and "--long=value". Each is
 * recognised by recongnizeShortOption or recongnizeLongOption, which give its id (ids below 10 are
 * this class's own, subclasses add theirs above), and its value goes to processParam. A bad option
 * or value shows the error and the usage and ends the process with a non-zero code.
 */
public class BaseServerProperties
{
	/**
	 * Each id is its option's position in the lists below, so the constants, SHORT_OPTIONS and
	 * LONG_OPTIONS must stay in the same order.
	 */
	private static final int HELP = 0;
	private static final int DB_DIRECTORY = 1;
	private static final int AGENT_IDENTIFIER = 2;
	private static final int SERVER_ADDRESS = 3;
	private static final int SERVER_PORT = 4;

	private static final List<String> SHORT_OPTIONS = Arrays.asList("-h", "-d", "-id", "-s", "-p");
	private static final List<String> LONG_OPTIONS = Arrays.asList("--help", "--db-directory", "--agent-id", "--server", "--server-port");

	public static final int DEFAULT_SERVER_PORT = 9090;

	/**
	 * Defaults to "db" under the working directory, for example work/db when the agent is started
	 * in work.
	 */
	private String dbDirectory = System.getProperty("user.dir") + System.getProperty("file.separator") + "db";
	/**
	 * Null until set; getAgentIdentifier fills it in from the host name on first use.
	 */
	private String agentIdentifier;
	private String serverAddress;
	private int serverPort = DEFAULT_SERVER_PORT;

	public void setArgs(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			String value = null;
			int id;
			// The long form takes a value only after '=': "--server=host" splits into "--server"
			// and "host", while a bare "--server" has no value and fails below.
			if (arg.startsWith("--"))
			{
				int equals = arg.indexOf('=');
				if (equals >= 0)
				{
					value = arg.substring(equals + 1);
					arg = arg.substring(0, equals);
				}
				id = recongnizeLongOption(arg);
			}
			else
			{
				// The short form takes the next argument as its value, except for -h: "-p 9091"
				// uses up two entries, and a trailing "-p" leaves value null.
				id = recongnizeShortOption(arg);
				if (id != HELP && id >= 0 && i + 1 < args.length)
					value = args[++i];
			}
			// showErrorAndExit ends the process, so the steps after it only ever see known ids.
			if (id < 0)
				showErrorAndExit(String.format("Unknown option %1$s", arg));
			// Help prints and exits with code 0 even when other options follow it.
			if (id == HELP)
			{
				displayProductName();
				displayUsageOptions();
				System.exit(0);
			}
			if (value == null)
				showErrorAndExit(String.format("Option %1$s needs a value", arg));
			try
			{
				// False means a subclass recognised the option but processParam has no case for
				// its id.
				if (!processParam(value, id))
					showErrorAndExit(String.format("Unsupported option %1$s", arg));
			}
			catch (Exception ex)
			{
				// Bad values such as "-p abc" end here, with the exception's message in the text.
				showErrorAndExit(String.format("Invalid value %1$s for option %2$s (%3$s)", value, arg, ex.getMessage()));
			}
		}
	}

	protected int recongnizeShortOption(String paramName)
	{
		// indexOf gives -1 for anything unknown, which setArgs treats as an error; matching is
		// case-sensitive.
		return SHORT_OPTIONS.indexOf(paramName);
	}

	protected int recongnizeLongOption(String paramName)
	{
		return LONG_OPTIONS.indexOf(paramName);
	}

	/**
	 * Returns true when the value was used. A subclass that adds ids keeps the base options
	 * working only by passing the other ids on to this method.
	 */
	protected boolean processParam(String arg, int param) throws Exception
	{
		switch (param)
		{
		case DB_DIRECTORY:
			dbDirectory = arg;
			return true;
		case AGENT_IDENTIFIER:
			agentIdentifier = arg;
			return true;
		case SERVER_ADDRESS:
			serverAddress = arg;
			return true;
		case SERVER_PORT:
			// A non-number throws NumberFormatException, which setArgs reports; the range is
			// checked only in verifyOptionValues.
			serverPort = Integer.parseInt(arg);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The management server's address is required. The database directory is created when missing.
	 */
	protected void verifyOptionValues()
	{
		// Presence and ranges are checked after all arguments have been read, so the order of
		// options does not matter.
		if (serverAddress == null)
			showErrorAndExit("The management server's address is missing!");
		// Ports run from 1 to 65535, so 0 or 70000 ends the process here.
		if (serverPort <= 0 || serverPort > 65535)
			showErrorAndExit(String.format("Invalid management server port (%1$d)!", serverPort));
		File directory = new File(dbDirectory);
		// mkdirs runs only when the path is not already a directory and creates missing parents
		// too; if the path names an existing regular file, mkdirs fails and the process exits.
		if (!directory.isDirectory() && !directory.mkdirs())
			showErrorAndExit(String.format("Invalid database directory (%1$s)!", dbDirectory));
	}

	/**
	 * Empty here; anything a subclass prints comes before the usage text, in both help and error
	 * output.
	 */
	protected void displayProductName()
	{
	}

	protected void displayUsageOptions()
	{
		// @formatter:off
		System.out.println("Options:");
		System.out.println("  -h");
		System.out.println("  --help                    Show this text");
		System.out.println("  -s address");
		System.out.println("  --server=address          Address of the management server. Required");
		System.out.println("  -p port");
		System.out.println("  --server-port=port        Port of the management server. Default is " + DEFAULT_SERVER_PORT);
		System.out.println("  -id identifier");
		System.out.println("  --agent-id=identifier     Identifier of this agent at the management server. Default is the host name");
		System.out.println("  -d dir");
		System.out.println("  --db-directory=dir        Directory of the agent's data. Default is " + System.getProperty("user.dir") + System.getProperty("file.separator") + "db");
		// @formatter:on
	}

	/**
	 * The message goes to stderr, the usage text to stdout, and the exit code is 1.
	 */
	protected void showErrorAndExit(String message)
	{
		System.err.println(message);
		displayProductName();
		displayUsageOptions();
		System.exit(1);
	}

	public String getDbDirectory()
	{
		return dbDirectory;
	}

	public String getAgentIdentifier()
	{
		// Worked out on first call and cached; if the local host cannot be resolved, the literal
		// "localhost" is used.
		if (agentIdentifier == null)
		{
			try
			{
				agentIdentifier = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException ex)
			{
				agentIdentifier = "localhost";
			}
		}
		return agentIdentifier;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public int getServerPort()
	{
		return serverPort;
	}
}
