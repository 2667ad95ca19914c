/*
 * Tests ThreadPool with tasks that hold a thread until stopped. A pool of n threads runs n tasks
 * at once and queues the rest, and queued tasks can still be found by id. A task passed with false
 * while every thread is busy is refused. Removing a running task, or closing the pool, stops that
 * task through stopThread and frees its thread for a queued task. A queued task that is removed is
 * dropped without stopThread and never starts.
 */
package com.braritro.powerpro.agent.pool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class ThreadPoolTest extends TestCase
{
	/** Runs until it is stopped, as the ping tasks do. */
	static class BlockingTask implements PoolTask
	{
		final String id;
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * The pool sets this before the task runs, and stopThread interrupts it without a null
		 * check, so setExecutionThread must come first.
		 */
		volatile Thread executionThread;
		volatile boolean stopped;
		volatile long expiring;

		BlockingTask(String id)
		{
			this.id = id;
		}

		public String getThreadId()
		{
			return id;
		}

		public void incrementThreadExpiring(long time)
		{
			expiring += time;
		}

		public void setExecutionThread(Thread executionThread)
		{
			this.executionThread = executionThread;
		}

		public void stopThread()
		{
			// The flag is set before the interrupt so the loop ends either way: the interrupt cuts
			// the current 10 ms sleep short, and the flag stops a loop that was between sleeps.
			stopped = true;
			executionThread.interrupt();
		}

		public void run()
		{
			started.countDown();
			try
			{
				while (!stopped)
					Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{
			}
			ended.countDown();
		}
	}

	public void testTasksRunFoundAndRemoved() throws Exception
	{
		ThreadPool pool = new ThreadPool(2, "test pool");
		BlockingTask first = new BlockingTask("1:null");
		BlockingTask second = new BlockingTask("2:null");
		BlockingTask third = new BlockingTask("3:7");
		pool.runTask(first, true);
		pool.runTask(second, true);
		pool.runTask(third, true);
		assertTrue(first.started.await(5, TimeUnit.SECONDS));
		assertTrue(second.started.await(5, TimeUnit.SECONDS));
		// Both pool threads are held by the first two tasks, so the third waits in the queue, yet
		// the next line can already look it up by its id.
		assertFalse(third.started.await(200, TimeUnit.MILLISECONDS));
		assertSame(third, pool.getTaskById("3:7"));
		assertNotNull(first.executionThread);

		try
		{
			// Passed with false while both threads are busy, the task is refused with
			// RejectedExecutionException and is never registered, as the lookup after the catch
			// shows.
			pool.runTask(new BlockingTask("4:null"), false);
			fail();
		}
		catch (RejectedExecutionException ex)
		{
		}
		assertNull(pool.getTaskById("4:null"));

		pool.getTaskById("1:null").incrementThreadExpiring(420000);
		assertEquals(420000, first.expiring);

		// Removing a running task calls its stopThread and frees a thread, which the queued third
		// task then takes; the 5 second wait below shows that.
		pool.removeTask("1:null");
		assertTrue(first.stopped);
		assertTrue(first.ended.await(5, TimeUnit.SECONDS));
		assertNull(pool.getTaskById("1:null"));
		assertTrue(third.started.await(5, TimeUnit.SECONDS));

		// An id the pool does not hold is ignored and throws nothing.
		pool.removeTask("no such task");
		// close stops the tasks still running and unregisters them, so the second and third tasks
		// end and can no longer be looked up.
		pool.close();
		assertTrue(second.ended.await(5, TimeUnit.SECONDS));
		assertTrue(third.ended.await(5, TimeUnit.SECONDS));
		assertNull(pool.getTaskById("2:null"));
	}

	public void testRemovedWaitingTaskNeverRuns() throws Exception
	{
		ThreadPool pool = new ThreadPool(1, "test pool");
		BlockingTask running = new BlockingTask("a");
		BlockingTask waiting = new BlockingTask("b");
		pool.runTask(running, true);
		pool.runTask(waiting, true);
		assertTrue(running.started.await(5, TimeUnit.SECONDS));
		// The task is still queued, so removal only drops it without calling stopThread. Freeing
		// the only thread next must therefore not start it.
		pool.removeTask("b");
		assertFalse(waiting.stopped);
		pool.removeTask("a");
		assertTrue(running.ended.await(5, TimeUnit.SECONDS));
		assertFalse(waiting.started.await(300, TimeUnit.MILLISECONDS));
		pool.close();
	}
}
