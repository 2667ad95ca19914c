/*
 * Test helpers that drive the lab script under stubs/lab: up, down, exec in a namespace, and
 * starting the server and the gateway. Those two processes are wrapped in Running, whose reader
 * thread keeps every output line so tests can wait for a new line, read all of them, or write to
 * the process's input. The tc helpers run the tc under stubs inside the gateway namespace, split
 * its listings into filter entries and build the u32 match keys that tests search for. eventually
 * polls any condition until a deadline passes.
 */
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
	/**
	 * The parent of the working directory, so the tests must run from a folder one level below the
	 * one that holds stubs.
	 */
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
		/**
		 * Index of the first line that await has not yet looked at. Each await starts there, so a
		 * line is matched at most once, while all and output always read from the start.
		 */
		private int seen;

		Running(ProcessBuilder builder) throws IOException
		{
			// Standard error is merged into standard output so the one reader thread sees
			// everything and neither pipe fills up.
			builder.redirectErrorStream(true);
			process = builder.start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
				{
					String line;
					while ((line = in.readLine()) != null)
					{
						// Every access to lines holds its monitor, and notifyAll wakes an await
						// that is blocked in wait.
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
			// Daemon, so a reader still blocked on a live process does not keep the JVM running.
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
					// Lines checked without a match are passed over for good: seen moves past them
					// even if this wait later times out.
					for (; seen < lines.size(); seen++)
					{
						// seen++ after the read returns the matched line and moves past it, so the
						// next await starts at the line after it.
						if (test.test(lines.get(seen)))
							return lines.get(seen++);
					}
					// The time left is worked out anew on each round, because wait wakes on any
					// new line. For example, a 30 s wait woken after 12 s waits at most 18 s more.
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new AssertionError("Nothing matched in time; output was:\n" + String.join("\n", lines));
					// wait releases the monitor, so the reader thread can add lines meanwhile.
					lines.wait(left);
				}
			}
		}

		/** Waits for a line that the server printed on receiving an object of the class. */
		public String received(String className, long seconds) throws InterruptedException
		{
			// The opening brace after the class name stops a name that is a prefix of another from
			// matching: LeaseUpdate{ does not match a LeaseUpdateRequest line.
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
			// Writes to the process's standard input; the flush sends the line at once, so the
			// process sees it before the caller starts waiting for the answer.
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}

		public int waitFor(long seconds) throws InterruptedException
		{
			// The failure carries everything printed so far, so a hung process shows its output in
			// the test report.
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
			// A process still running 60 seconds after the normal termination is killed, and that
			// kill is waited for too.
			if (!process.waitFor(60, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
		}
	}

	public static String run(String... command) throws IOException, InterruptedException
	{
		// Output and errors are merged and read to the end before waitFor, so a failing command's
		// text goes into the exception message.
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
		// Three leading slots hold the script, exec and the namespace, followed by the command.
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
		// The tc under stubs is run instead of the system one, always inside the gw namespace.
		command[0] = new File(ROOT, "stubs/tc").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		return exec("gw", command);
	}

	/** Sends a syslog line to the gateway's UDP port 514, as a DHCP or PPP daemon logs it. */
	public static void syslog(String tag, String message) throws IOException, InterruptedException
	{
		// -n and -P give the host and the port, -d sends the line as a UDP datagram, and -t sets
		// its tag.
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

	/** The filters of a qdisc, each with its continuation lines joined to it. */
	public static List<String> filters(String dev, String parent) throws IOException, InterruptedException
	{
		List<String> entries = new ArrayList<String>();
		// A line starting with filter opens an entry, and any other line is trimmed and appended
		// to the latest entry after a space. Lines before the first filter are dropped.
		for (String line : tc("f", "s", "dev", dev, "parent", parent).split("\n"))
		{
			if (line.startsWith("filter"))
				entries.add(line);
			else if (!entries.isEmpty())
				entries.set(entries.size() - 1, entries.get(entries.size() - 1) + " " + line.trim());
		}
		return entries;
	}

	/** The u32 key that matches an IPv4 address as source (12) or destination (16). */
	public static String ipKey(String ip, int at)
	{
		StringBuilder hex = new StringBuilder();
		// Each octet becomes two lowercase hex digits, so octet 10 gives 0a and octet 20 gives 14:
		// eight digits for a whole address.
		for (String part : ip.split("\\."))
			hex.append(String.format("%02x", Integer.parseInt(part)));
		return "match " + hex + "/ffffffff at " + at;
	}

	/** The u32 key of the first four bytes of a MAC address, as the MAC filter matches it. */
	public static String macKey(String mac)
	{
		// Colons are removed and the first 8 hex digits are kept, lower-cased. For example,
		// AA:BB:CC:DD:EE:FF gives aabbccdd. Input shorter than 8 digits once the colons are gone
		// throws from substring.
		return "match " + mac.replace(":", "").substring(0, 8).toLowerCase() + "/ffffffff at -8";
	}

	/** The MAC filter's entries on the internal interface for an address. */
	public static List<String> macFilter(String ip) throws IOException, InterruptedException
	{
		List<String> result = new ArrayList<String>();
		// Only entries under the ingress parent ffff: on int0 that match the address as source are
		// kept, in the order tc lists them.
		for (String entry : filters("int0", "ffff:"))
			if (entry.contains(ipKey(ip, 12)))
				result.add(entry);
		return result;
	}

	/** Whether the MAC filter lets the address in from this MAC: its entries match the MAC first. */
	public static boolean admitted(String ip, String mac) throws IOException, InterruptedException
	{
		List<String> entries = macFilter(ip);
		// Only the first entry is checked, and it must hold both the MAC key and the rate; an
		// address with no entries is never admitted.
		return !entries.isEmpty() && entries.get(0).contains(macKey(mac)) && entries.get(0).contains("rate 1000mbit");
	}

	/** Whether the MAC filter drops everything from the address. */
	public static boolean dropped(String ip) throws IOException, InterruptedException
	{
		List<String> entries = macFilter(ip);
		// Dropped means exactly one entry, carrying the drop action and no key at offset -8, so an
		// address that still has any MAC entry is not dropped.
		return entries.size() == 1 && entries.get(0).contains("mtu 1 action drop") && !entries.get(0).contains(" at -8");
	}

	/** The traffic model's filters on the virtual interface that send the address to a class. */
	public static List<String> shaping(String ip) throws IOException, InterruptedException
	{
		List<String> result = new ArrayList<String>();
		// The third word of each hfsc qdisc line is its handle, used as the parent when listing
		// that qdisc's filters.
		for (String qdisc : tc("q", "s", "dev", "ifb0").split("\n"))
		{
			if (!qdisc.startsWith("qdisc hfsc"))
				continue;
			// A match as source or as destination counts, and entries showing flowid ??? are left
			// out.
			for (String entry : filters("ifb0", qdisc.split(" ")[2]))
				if ((entry.contains(ipKey(ip, 12)) || entry.contains(ipKey(ip, 16))) && !entry.contains("flowid ???"))
					result.add(entry);
		}
		return result;
	}

	/** Waits until the condition holds. */
	public static void eventually(String what, long seconds, Condition condition) throws Exception
	{
		// The condition is checked first and then every 250 ms. One more check runs after the
		// deadline before the failure, so a condition met just late still passes.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for: " + what);
			Thread.sleep(250);
		}
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Writes an XMLDecoder file and tells the stand-in to send it. */
	public static void send(Running server, String objectXml) throws IOException, InterruptedException
	{
		// deleteOnExit removes the file only when the test JVM ends, so the server can still read
		// it after this method returns.
		File file = File.createTempFile("request", ".xml");
		file.deleteOnExit();
		// Wraps the object in the XMLDecoder header and root element, so callers pass only the
		// object element.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java class=\"java.beans.XMLDecoder\">\n" + objectXml + "\n</java>\n");
		server.write(file.getPath());
		// Returns only after the next line starting with >>> or !!!. Either prefix ends the wait,
		// so a send the server rejects is not turned into a failure here.
		server.await(line -> line.startsWith(">>> ") || line.startsWith("!!! "), 20);
	}

	/** Tells the stand-in to send one of its example request files. */
	public static void sendExample(Running server, String name) throws IOException, InterruptedException
	{
		// The name is resolved under the requests folder, and only the path is written to the
		// server.
		server.write(new File(REQUESTS, name).getPath());
		server.await(line -> line.startsWith(">>> ") || line.startsWith("!!! "), 20);
	}
}
