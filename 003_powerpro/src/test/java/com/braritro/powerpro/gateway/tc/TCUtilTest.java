/*
 * Checks TCUtil against a runtime whose batch write always fails, as a tc process that has already
 * ended does. Each lock, run and unlock round must report the failure from unlockBatchExecution,
 * and must send only its own command, not the one that failed before.
 */
package com.braritro.powerpro.gateway.tc;

import com.braritro.powerpro.gateway.util.LinuxRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class TCUtilTest extends TestCase
{
	/** A tc batch that has ended before its commands are written, as tc ends at its first error. */
	static class FailingBatches extends LinuxRuntime
	{
		final List<String> sent = new ArrayList<String>();

		@Override
		public void startBatch(String commandLine)
		{
		}

		@Override
		public boolean runBatchCommand(String batchCommand, String commandOptions) throws IOException
		{
			// The command is recorded before the throw, so the list shows every command the batch
			// was asked to write.
			sent.add(commandOptions);
			throw new IOException("Broken pipe");
		}

		@Override
		public void closeBatch(String commandLine)
		{
		}
	}

	public void testFailedBatchIsNotSentAgain() throws Exception
	{
		TCUtil util = new TCUtil();
		FailingBatches runtime = new FailingBatches();
		// The runtime field is replaced directly, so TCUtil's batch calls reach the failing
		// subclass instead of a real process.
		util.runtime = runtime;
		for (String command : new String[] { "c add first", "c add second" })
		{
			util.lockBatchExecution();
			util.runTcBatchCommand(command);
			try
			{
				util.unlockBatchExecution();
				fail();
			}
			catch (IOException ex)
			{
			}
		}
		// There is exactly one entry per round, which shows that the first round's failed command
		// was not written again in the second batch.
		assertEquals(Arrays.asList("c add first", "c add second"), runtime.sent);
	}
}
