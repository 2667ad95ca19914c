/*
 * Turns incoming ArpPingPacket messages into arping tasks run in a pool and sends the results back
 * through the message queue. start builds the pool and registers a listener with the
 * MessageDistributor. For each packet the listener starts a task, extends a running task's expiry
 * or removes the task, keyed by an id made from the lease id (or IP) and the queue id. Starting a
 * task resolves the target IP from a lease when a lease id is given, then finds the matching
 * network, its interface and local address, and picks the arping flavor from server properties.
 * clearPool closes the pool on shutdown.
 */
package com.braritro.powerpro.gateway.arpping;

import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.agent.messaging.MessageDistributor;
import com.braritro.powerpro.agent.messaging.MessageListener;
import com.braritro.powerpro.agent.pool.PoolTask;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.ArpPingPacket;
import com.braritro.powerpro.lan.mserver.ArpPingResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.picocontainer.annotations.Inject;

public class ArPingPoolManager {
	private static final Logger LOGGER = Logger.getLogger(ArPingPoolManager.class.getName());

	private ArPingThreadPool pool;

	@Inject
	private MessageQueue messageQueue;
	@Inject
	private MessageDistributor messageDistributor;
	@Inject
	private LeaseManager leaseManager;

	@Inject
	private Interfaces interfaces;
	@Inject
	private ServerProperties serverProperties;

	@PostConstruct
	public void start() {
		// The pool is created before the listener is registered because processMessage reads it.
		pool = new ArPingThreadPool(5);
		messageDistributor.addMessageListener(ArpPingPacket.class, new ArpPingMessageListener());
	}

	class ArpPingMessageListener implements MessageListener {

		/**
		 * @see com.braritro.powerpro.agent.messaging.MessageListener#beginProcessing()
		 */
		@Override
		public void beginProcessing() {
		}

		/**
		 * @see com.braritro.powerpro.agent.messaging.MessageListener#endProcessing()
		 */
		@Override
		public void endProcessing() {
		}

		/**
		 * @see com.braritro.powerpro.agent.messaging.MessageListener#processMessage(java.lang.Object)
		 */
		@Override
		public void processMessage(Object message) {
			// Messages of any other type are ignored.
			if (!(message instanceof ArpPingPacket)) {
				return;
			}
			ArpPingPacket pingPacket = (ArpPingPacket) message;
			PoolTask thread = pool.getTaskById(getPingThreadId(pingPacket));
			// There are four cases: no task and ping state starts one; no task and stop state does
			// nothing; an existing task and ping state extends its expiry; an existing task and
			// stop state removes it.
			if (thread == null) {
				// create a new poolable thread
				if (pingPacket.isPingState()) {
					addNewThread(pingPacket);
				}
			} else {
				if (pingPacket.isPingState()) {
					updateThreadExpirng(pingPacket);
				} else {
					removeThread(pingPacket);
				}
			}
		}

	}

	private void addNewThread(com.braritro.powerpro.lan.mserver.ArpPingPacket pingPacket) {
		try {
			String ipAddress = pingPacket.getIpAddress();
			// A lease id takes priority over any IP already in the packet.
			if (pingPacket.getLeaseId() != null) {
				Lease lease = leaseManager.getLeaseByLeaseId(new Long(pingPacket.getLeaseId().intValue()));
				// An unknown lease gets a single reply naming this gateway's agent identifier, and
				// no task is started.
				if ( lease == null ){
					ArpPingResponse monPingPacket = new ArpPingResponse();
					monPingPacket.setLeaseId(pingPacket.getLeaseId());
					monPingPacket.setQueueId(pingPacket.getQueueId());
					monPingPacket.setPingResponse(String.format("No active lease on gateway %1$s\n", serverProperties.getAgentIdentifier()));
					messageQueue.postMessage(monPingPacket, monPingPacket.getQueueId()!=null?Integer.MAX_VALUE:0, 172800, null, false);
					return;
				}
				// The lease's IP is written back into the packet so the ArpPingThread pings that
				// address; the task id does not change because it still uses the lease id.
				ipAddress = lease.getIp();
				pingPacket.setIpAddress(ipAddress);
			} else if (pingPacket.getIpAddress() == null) {
				return;
			}
			IPNetwork network = interfaces.getIPNetwork(IPUtils.ipStringToLong(ipAddress));
			// An address outside every known network is dropped without any reply.
			if (network == null) {
				return;
			}
			String interfaceName = interfaces.getNetworkInterface(network);
			String localIp = interfaces.getLocalIp(network);
			String arping = serverProperties.getArpingType();
			ArpingType type = ArpingType.IPUTILS;
			// Only "debian" (in any letter case) selects DEBIAN; every other configured value
			// falls back to IPUTILS.
			if (arping.toLowerCase().equals("debian")) {
				type = ArpingType.DEBIAN;
			}
			// run ping for the ip address
			PoolTask thread = new ArpPingThread(pingPacket, interfaceName,localIp, messageQueue, type);
			pool.runTask(thread, true);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@PreDestroy
	public void clearPool() {
		pool.close();
	}

	/**
	 * This method is responsible for constructing the pingThread id that will
	 * be contained in the thread pool to identify the thread
	 * 
	 * @param pingPacket
	 *            {@link ArpPingPacket}
	 * @return pingThread id
	 */
	public String getPingThreadId(final ArpPingPacket pingPacket) {
		// Uses the same builder the thread uses for its own id, so pool lookups and removals find
		// the task that addNewThread started.
		return ArpPingThread.constructThreadId(pingPacket);
	}

	private void removeThread(ArpPingPacket pingPacket) {
		pool.removeTask(getPingThreadId(pingPacket));
	}

	private void updateThreadExpirng(ArpPingPacket pingPacket) {
		PoolTask thread = pool.getTaskById(getPingThreadId(pingPacket));
		if (thread != null) {
			// Adds seven minutes to the task's current deadline rather than resetting it, so
			// repeated refreshes accumulate.
			thread.incrementThreadExpiring(ArpPingThread.DEFAULT_MONITOR_THREAD_EXPIRING_TIME);
		}

	}

}
