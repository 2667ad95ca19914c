/*
 * Turns syslog messages about PPPoE sessions into leases. The syslog receiver hands each packet to
 * processPacket, which queues it. A worker thread then takes packets in arrival order, reads the
 * session's radius attribute file in /var/run named after the interface, and registers a lease
 * with the lease manager. The queue list is the only state shared between the receiver's thread
 * and the worker, and every access to it holds its monitor. start runs after injection, and stop
 * interrupts the worker.
 */
package com.braritro.powerpro.gateway.pppoe;

import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.syslog.server.MessagePacket;
import com.braritro.powerpro.syslog.server.SysLogPacketListener;
import com.braritro.powerpro.syslog.server.SyslogMessageParser;
import com.braritro.powerpro.syslog.server.SyslogPacketReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class PPPoEProcessPacketThread implements SysLogPacketListener, Runnable {

	private static final String BRARITRO_LEASE_IDENTIFIER = "BrariTro-Lease-Identifier";
	private static final String BRARITRO_SERVICE_IDENTIFIER = "BrariTro-Service-Identifier";
	private static final String BRARITRO_ROW_IDENTIFIER = "BrariTro-Row-Identifier";
	private static final String IFNAME = "ifname:";
	private static final Logger LOGGER = Logger.getLogger(PPPoEProcessPacketThread.class.getName());

	@Inject
	private LeaseManager leaseManager;
	/**
	 * Packets not yet processed; its own monitor guards it and also carries the wake-up
	 * notification.
	 */
	private ArrayList<MessagePacket> messages = new ArrayList<MessagePacket>();

	private Thread processThread;

	@Inject
	private ThreadGroup threadGroup;

	@Inject
	private SyslogPacketReceiver receiver;

	/**
	 * Prints each attribute of the ppp0 radius file as name=value.
	 */
	public static void main(String[] args) {
		try {
			HashMap<String, String> paramsMap = readRadiusParameters("/var/run/radattr.ppp0");
			for (String name : paramsMap.keySet()) {
				System.out.println(name + "=" + paramsMap.get(name));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@PostConstruct
	public void start() {
		processThread = new Thread(threadGroup, this, "PPPOE message process thread");
		// The listener is added before the worker starts, so packets arriving earlier simply wait
		// in the queue.
		receiver.addListener(this);
		processThread.start();
	}

	private void processMessage(MessagePacket message) throws FileNotFoundException, IOException {
		HashMap<String, Object> propertyMap = SyslogMessageParser.parseMessage(message);
		long serviceId = -1;
		long markerId = -1;
		String rowIdentifier = null;
		// Only messages carrying user, ip and interface name produce a lease; any other message is
		// ignored.
		if (propertyMap.containsKey("user:") && propertyMap.containsKey("ip:")
				&& propertyMap.containsKey(IFNAME)) {

			String ifName = (String) propertyMap.get(IFNAME);
			File runDirectory = new File("/var/run");
			File radiusFile = new File(runDirectory, "radattr." + ifName);
			// Comparing canonical parents keeps the read inside /var/run: ifName ppp0 gives
			// /var/run/radattr.ppp0 and is accepted, while a name containing ../ resolves to
			// another directory and is rejected with a warning.
			File radiusParent = radiusFile.getCanonicalFile().getParentFile();
			if (radiusParent == null || !radiusParent.equals(runDirectory.getCanonicalFile())) {
				LOGGER.log(Level.WARNING, "Invalid interface name {0}", ifName);
				return;
			}
			String fileName = radiusFile.getPath();
			HashMap<String, String> radiusParamsMap = readRadiusParameters(fileName);

			String mac = radiusParamsMap.get("Calling-Station-Id");
			String ip = (String) propertyMap.get("ip:");
			String timeOut = radiusParamsMap.get("Session-Timeout");
			// Without a Session-Timeout, the timeout in seconds is picked so that the current time
			// in milliseconds plus the timeout times 1000 still fits in a long.
			long leaseTimeOut = (Long.MAX_VALUE - System.currentTimeMillis()) / 1000;
			if (timeOut != null) {
				leaseTimeOut = Long.parseLong(timeOut);
			}
			// The lease time is not used, and a message may leave it out
			if (propertyMap.containsKey("lease-time:")) {
				Long.parseLong((String) propertyMap.get("lease-time:"));
			}

			// All three identifiers must be present to be used; if any is missing, service and
			// marker ids stay -1 and the row identifier is the MAC followed by the IP.
			if (radiusParamsMap.containsKey(BRARITRO_ROW_IDENTIFIER)
					&& radiusParamsMap.containsKey(BRARITRO_SERVICE_IDENTIFIER)
					&& radiusParamsMap.containsKey(BRARITRO_LEASE_IDENTIFIER)) {

				rowIdentifier = radiusParamsMap.get(BRARITRO_ROW_IDENTIFIER);

				// A non-numeric identifier throws NumberFormatException, which run logs before
				// going on to the next message.
				serviceId = Long.parseLong(radiusParamsMap.get(BRARITRO_SERVICE_IDENTIFIER));
				markerId = Long.parseLong(radiusParamsMap.get(BRARITRO_LEASE_IDENTIFIER));
			} else {

				rowIdentifier = mac + ip;
			}
			leaseManager.registerLease(mac, ip, leaseTimeOut, rowIdentifier, serviceId, markerId,
					false, null, null, ifName);
		}
	}

	/**
	 * Each non-blank line is split on single spaces. The first token becomes the key and the
	 * second the value, further tokens are dropped, and a repeated key keeps its last value. A
	 * missing file throws FileNotFoundException.
	 */
	public static HashMap<String, String> readRadiusParameters(String fileName)
			throws FileNotFoundException, IOException {
		HashMap<String, String> result = new HashMap<String, String>();
		FileReader fr = new FileReader(new File(fileName));
		try {
			BufferedReader br = new BufferedReader(fr);
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] tokens = line.split(" ");
					result.put(tokens[0], tokens[1]);
				}
			} finally {
				br.close();
			}
		} finally {
			fr.close();
		}
		return result;
	}

	@Override
	public void processPacket(MessagePacket packet) {
		synchronized (messages) {
			messages.add(packet);
			messages.notifyAll();
		}
	}

	@Override
	public void run() {
		if (Thread.currentThread().isInterrupted()) {
			LOGGER.info("Exiting from Service");
			return;
		}
		try {
			while (!Thread.currentThread().isInterrupted()) {
				MessagePacket message = null;
				synchronized (messages) {
					if (messages.isEmpty()) {
						// The wait is bounded to 100 ms so the interrupt flag is rechecked even
						// when no packets arrive; an interrupt during the wait throws
						// InterruptedException and ends the thread.
						messages.wait(100);
					} else {
						// Removing from the head gives first-in, first-out order, and processing
						// happens outside the lock so the receiver is not held up by file reads.
						message = messages.remove(0);
					}
				}
				if (message != null) {
					try {
						processMessage(message);
					} catch (Exception ex) {
						// A message whose radius file cannot be read is skipped, and the next one
						// is processed
						LOGGER.log(Level.SEVERE, "Error while processing message!", ex);
					}
				}
			}
		} catch (InterruptedException e) {
			LOGGER.info("Exiting from process messages thread");
		}
	}

	public void stop() {
		processThread.interrupt();
	}

}
