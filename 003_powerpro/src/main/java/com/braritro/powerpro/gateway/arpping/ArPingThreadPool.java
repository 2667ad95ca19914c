/*
 * A thread pool for arping tasks that passes the worker count and a fixed pool name to ThreadPool.
 */
package com.braritro.powerpro.gateway.arpping;

import com.braritro.powerpro.agent.pool.ThreadPool;

public class ArPingThreadPool extends ThreadPool {

	public ArPingThreadPool(int numThreads) {
		super(numThreads, "ArPing Thread pool");
	}
	
	
}
