/*
 * ThreadPool keys its tasks by getThreadId. It calls setExecutionThread under its lock before run,
 * and calls stopThread for a task that is removed while running.
 */
package com.braritro.powerpro.agent.pool;

/**
 * A task of a ThreadPool, known by its id. The pool gives it its execution thread before it runs.
 */
public interface PoolTask extends Runnable
{
	String getThreadId();

	/**
	 * Moves the task's deadline the given number of milliseconds further.
	 */
	void incrementThreadExpiring(long time);

	void setExecutionThread(Thread executionThread);

	void stopThread();
}
