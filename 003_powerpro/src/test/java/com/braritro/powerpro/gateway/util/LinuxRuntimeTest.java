/*
 * Runs real commands through LinuxRuntime, each under a watchdog thread that tells whether the
 * call ended in time. One test checks that a command flooding its standard error still ends, with
 * an IOException. Another checks that an open batch keeps other commands waiting until it is
 * closed. The last checks that a batch that cannot start holds nothing back.
 */
package com.braritro.powerpro.gateway.util;

import java.io.IOException;

import junit.framework.TestCase;

/** Commands run as the gateway runs them; the tests run as root, so no sudo is added. */
public class LinuxRuntimeTest extends TestCase
{
	private final LinuxRuntime runtime = new LinuxRuntime();

	private interface Call
	{
		void run() throws Exception;
	}

	/** Runs the call on a thread of its own and tells whether it ended within the time. */
	private static boolean endsWithin(long millis, Call call) throws InterruptedException
	{
		Thread thread = new Thread(() -> {
			try
			{
				call.run();
			}
			catch (Exception ex)
			{
			}
		});
		// Daemon, so a call that never returns cannot keep the test JVM alive after the test.
		thread.setDaemon(true);
		thread.start();
		thread.join(millis);
		// join returns after the given time even if the call is still running; isAlive then tells
		// which of the two happened.
		return !thread.isAlive();
	}

	public void testCommandFillingItsErrorPipeEnds() throws Exception
	{
		// about 180 kB of error lines, more than the pipe holds
		StringBuilder command = new StringBuilder("cat");
		// Each missing file makes cat print one error line, 4000 lines in all, so the call ends
		// only if that error output is drained while the command runs.
		for (int i = 0; i < 4000; i++)
			command.append(" /nonexistent/").append(i);
		final Object[] error = new Object[1];
		assertTrue(endsWithin(10000, () -> {
			try
			{
				runtime.executeCommand(command.toString());
			}
			catch (IOException ex)
			{
				error[0] = ex;
			}
		}));
		assertNotNull(error[0]);
	}

	public void testOpenBatchHoldsOtherCommandsBack() throws Exception
	{
		// A plain command ends normally here, so the hang checked below comes from the open batch
		// and not from the runtime itself.
		runtime.executeCommand("true", null, 0, true);
		runtime.startBatch("cat");
		// cat keeps reading its input while the batch is open, so this call must still be running
		// after 500 ms.
		assertFalse(endsWithin(500, () -> runtime.executeCommand("true")));
		runtime.closeBatch("cat");
	}

	public void testBatchThatCannotStartHoldsNothingBack() throws Exception
	{
		final Object[] second = new Object[1];
		assertTrue(endsWithin(5000, () -> {
			runtime.startBatch("cat");
			try
			{
				// A second start while a batch is open throws BatchException, even from the same
				// thread.
				runtime.startBatch("cat");
			}
			catch (BatchException ex)
			{
				second[0] = ex;
			}
			runtime.closeBatch("cat");
		}));
		assertNotNull(second[0]);
		try
		{
			// The start of a command that does not exist throws IOException, and the plain command
			// run after it must still end within 5 seconds.
			runtime.startBatch("/nonexistent/command");
			fail();
		}
		catch (IOException ex)
		{
		}
		assertTrue(endsWithin(5000, () -> runtime.executeCommand("true")));
	}
}
