/*
 * Workers wait on the tasks map's monitor, which guards every field and is notified when work
 * arrives. The idle count is compared with the number of waiting tasks to decide whether a task
 * can start at once.
 */
package com.braritro.powerpro.agent.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on a fixed number of threads, so at most that many run at once. Tasks are known by
 * their ids from the moment they are handed in until they end or are removed.
 */
public class ThreadPool
{
	private static final Logger LOGGER = Logger.getLogger(ThreadPool.class.getName());

	/**
	 * Holds both waiting and running tasks by id. A task handed in under an id already present
	 * replaces the earlier entry here, but both stay in the waiting list.
	 */
	private final HashMap<String, PoolTask> tasks = new HashMap<String, PoolTask>();
	private final LinkedList<PoolTask> waiting = new LinkedList<PoolTask>();
	private final List<Thread> workers = new ArrayList<Thread>();
	/**
	 * The number of workers blocked waiting for work. It is changed only under the lock on tasks.
	 */
	private int idle;
	private boolean closed;

	public ThreadPool(int numThreads, String name)
	{
		for (int i = 0; i < numThreads; i++)
		{
			Thread worker = new Thread(new Worker(), name + " " + (i + 1));
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
	}

	/**
	 * @return the task with this id that waits or runs, or null
	 */
	public PoolTask getTaskById(String id)
	{
		synchronized (tasks)
		{
			return tasks.get(id);
		}
	}

	/**
	 * Hands the task to the pool. When every thread is busy, the task waits for a free one if
	 * queueIfBusy is true, and is refused otherwise.
	 */
	public void runTask(PoolTask task, boolean queueIfBusy)
	{
		synchronized (tasks)
		{
			if (closed)
				throw new RejectedExecutionException("Thread pool is closed");
			// Each waiting task already claims one idle worker. With 2 idle and 1 waiting the task
			// is accepted; with 1 idle and 1 waiting it is refused. A pool with no threads refuses
			// every such task.
			if (!queueIfBusy && idle <= waiting.size())
				throw new RejectedExecutionException(String.format("No free thread for task %1$s", task.getThreadId()));
			tasks.put(task.getThreadId(), task);
			waiting.add(task);
			tasks.notifyAll();
		}
	}

	/**
	 * Forgets the task with this id: a waiting task will not run, a running one is stopped.
	 */
	public void removeTask(String id)
	{
		synchronized (tasks)
		{
			PoolTask task = tasks.remove(id);
			// If the task is no longer in the waiting list, a worker has taken it. Because
			// setExecutionThread runs under this same lock, stopThread always finds the thread
			// set.
			if (task != null && !waiting.remove(task))
				task.stopThread();
		}
	}

	/**
	 * Stops the running tasks and the pool's threads; waiting tasks are dropped.
	 */
	public void close()
	{
		synchronized (tasks)
		{
			closed = true;
			for (PoolTask task : new ArrayList<PoolTask>(tasks.values()))
			{
				// A task that is in tasks but not in the waiting list is one that is running.
				if (!waiting.contains(task))
					task.stopThread();
			}
			tasks.clear();
			waiting.clear();
			for (Thread worker : workers)
				worker.interrupt();
		}
	}

	class Worker implements Runnable
	{
		public void run()
		{
			for (;;)
			{
				PoolTask task;
				synchronized (tasks)
				{
					// The idle count covers only the time spent waiting. The finally block undoes
					// it even when an interrupt ends the wait.
					idle++;
					try
					{
						while (waiting.isEmpty() && !closed)
							tasks.wait();
					}
					catch (InterruptedException ex)
					{
						return;
					}
					finally
					{
						idle--;
					}
					// After close, the worker exits without touching the waiting list, which close
					// has already cleared.
					if (closed)
						return;
					task = waiting.removeFirst();
					task.setExecutionThread(Thread.currentThread());
				}
				try
				{
					task.run();
				}
				catch (RuntimeException ex)
				{
					// A failing task is logged and the worker goes on to the next one.
					LOGGER.log(Level.SEVERE, String.format("Task %1$s failed", task.getThreadId()), ex);
				}
				synchronized (tasks)
				{
					// The map entry is removed only if it still holds this task. A later task with
					// the same id, or a removeTask call, may have changed it.
					if (tasks.get(task.getThreadId()) == task)
						tasks.remove(task.getThreadId());
					// An interrupt meant for the finished task must not reach the next one.
					Thread.interrupted();
				}
			}
		}
	}
}
