/*
 * Once the container has injected dependencies and called start, a non-daemon thread waits ten
 * seconds and then registers one lease with fixed arguments through the injected LeaseManager. The
 * thread is built in setThreadGroup, so that injection must happen before start.
 */
package com.braritro.powerpro.gateway.test;

import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.LeaseManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.picocontainer.annotations.Inject;

public class TestLeaseManager implements Runnable {

	@Inject
	private ServerProperties properties;
	private Thread testThread;
	@Inject
	private LeaseManager leaseManager;

	@Inject
	public void setThreadGroup(ThreadGroup threadGroup) {
		this.testThread = new Thread(threadGroup, this, "Syslog listener thread");
		testThread.setDaemon(false);
	}

	@PostConstruct
	public void start() {
		testThread.start();
	}

	@PreDestroy
	public void stopListen() {

	}

	@Override
	public void run() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// An interrupt during the wait ends the thread without registering the lease.
			return;
		}
		leaseManager.registerLease("01:02:03:04:05:06", "192.168.240.10", 100000000, "1234567890", 10L, 11L, false, null, null,
				(String) null);
	}
}
