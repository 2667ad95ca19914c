package com.braritro.powerpro.lab;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Drives the lab of stubs/lab the way the README does: brings it up, starts the management-server
 * stand-in and the gateway in their namespaces, and reads what they print.
 */
public class Lab
{
	public static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	public static final File LAB = new File(ROOT, "stubs/lab");
	public static final File REQUESTS = new File(ROOT, "stubs/mserver/requests");
	public static final String CLIENT_MAC = "02:00:00:00:00:10";
	public static final String CLIENT_IP = "10.20.0.10";

	/** A process of the lab whose output lines are kept. */
	public static class Running
	{
		final Process process;
		final List<String> lines = new ArrayList<String>();
		private int seen;

		Running(ProcessBuilder builder) throws IOException
		{
			builder.redirectErrorStream(true);
			process = builder.start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
				{
					String line;
					while ((line = in.readLine()) != null)
					{
						synchronized (lines)
						{
							lines.add(line);
							lines.notifyAll();
						}
					}
				}
				catch (IOException ex)
				{
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits for a new line that passes the test and returns it. */
		public String await(Predicate<String> test, long seconds) throws InterruptedException
		{
			long end = System.currentTimeMillis() + seconds * 1000;
			synchronized (lines)
			{
				while (true)
				{
					for (; seen < lines.size(); seen++)
					{
						if (test.test(lines.get(seen)))
							return lines.get(seen++);
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new AssertionError("Nothing matched in time; output was:\n" + String.join("\n", lines));
					lines.wait(left);
				}
			}
		}

		/** Waits for a line that the server printed on receiving an object of the class. */
		public String received(String className, long seconds) throws InterruptedException
		{
			return await(line -> line.startsWith("<<< " + className + "{"), seconds);
		}

		/** Lines printed so far that pass the test, skipping none. */
		public List<String> all(Predicate<String> test)
		{
			List<String> result = new ArrayList<String>();
			synchronized (lines)
			{
				for (String line : lines)
					if (test.test(line))
						result.add(line);
			}
			return result;
		}

		public String output()
		{
			synchronized (lines)
			{
				return String.join("\n", lines);
			}
		}

		public void write(String line) throws IOException
		{
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}

		public int waitFor(long seconds) throws InterruptedException
		{
			if (!process.waitFor(seconds, TimeUnit.SECONDS))
				throw new AssertionError("Process did not end; output was:\n" + output());
			return process.exitValue();
		}

		public boolean isAlive()
		{
			return process.isAlive();
		}

		/** Ends the process as a TERM signal does, so its shutdown hooks run. */
		public void stop() throws InterruptedException
		{
			process.destroy();
			if (!process.waitFor(60, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
		}
	}

	public static String run(String... command) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IOException(Arrays.toString(command) + " failed:\n" + output);
		return output;
	}

	public static void up() throws IOException, InterruptedException
	{
		run(LAB.getPath(), "up");
	}

	public static void down() throws IOException, InterruptedException
	{
		run(LAB.getPath(), "down");
	}

	/** Runs a command in one of the lab's namespaces (client, gw or up). */
	public static String exec(String namespace, String... command) throws IOException, InterruptedException
	{
		String[] full = new String[command.length + 3];
		full[0] = LAB.getPath();
		full[1] = "exec";
		full[2] = namespace;
		System.arraycopy(command, 0, full, 3, command.length);
		return run(full);
	}

	/** The tc stand-in's answer in the gateway's namespace. */
	public static String tc(String... args) throws IOException, InterruptedException
	{
		String[] command = new String[args.length + 1];
		command[0] = new File(ROOT, "stubs/tc").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		return exec("gw", command);
	}

	/** Sends a syslog line to the gateway's UDP port 514, as a DHCP or PPP daemon logs it. */
	public static void syslog(String tag, String message) throws IOException, InterruptedException
	{
		exec("gw", "logger", "-n", "127.0.0.1", "-P", "514", "-d", "-t", tag, message);
	}

	public static Running server() throws IOException
	{
		return new Running(new ProcessBuilder(LAB.getPath(), "server"));
	}

	public static Running gateway(String... options) throws IOException
	{
		String[] command = new String[options.length + 2];
		command[0] = LAB.getPath();
		command[1] = "gateway";
		System.arraycopy(options, 0, command, 2, options.length);
		return new Running(new ProcessBuilder(command));
	}

	/** Writes an XMLDecoder file and tells the stand-in to send it. */
	public static void send(Running server, String objectXml) throws IOException, InterruptedException
	{
		File file = File.createTempFile("request", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java class=\"java.beans.XMLDecoder\">\n" + objectXml + "\n</java>\n");
		server.write(file.getPath());
		server.await(line -> line.startsWith(">>> ") || line.startsWith("!!! "), 20);
	}

	/** Tells the stand-in to send one of its example request files. */
	public static void sendExample(Running server, String name) throws IOException, InterruptedException
	{
		server.write(new File(REQUESTS, name).getPath());
		server.await(line -> line.startsWith(">>> ") || line.startsWith("!!! "), 20);
	}
}
