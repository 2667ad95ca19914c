/*
 * Turns DHCP lease syslog messages into leases. The syslog receiver queues each packet through
 * processPacket, and a worker thread takes them in arrival order. A message needs mac, ip and
 * lease-time; an optional hex service_info field is decoded as type-length-value records giving
 * the service id, row identifier and marker id. Route networks already held by the lease with that
 * marker id are carried over when the lease is registered again.
 */
package com.braritro.powerpro.gateway.syslog;

import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.lan.mserver.FlowNetwork;
import com.braritro.powerpro.syslog.server.MessagePacket;
import com.braritro.powerpro.syslog.server.SysLogPacketListener;
import com.braritro.powerpro.syslog.server.SyslogMessageParser;
import com.braritro.powerpro.syslog.server.SyslogPacketReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class ProcessPacketThread implements SysLogPacketListener, Runnable {

	private final static Logger LOGGER = Logger.getLogger(ProcessPacketThread.class.getName());

	@Inject
	private LeaseManager leaseManager;

	// Reads a big-endian unsigned value whose length byte follows the option code;
	// returns -1 for unsupported lengths.
	private static long readUnsignedInt(byte[] infoBytes, int index) {
		index++;
		if (infoBytes[index] == 1 || infoBytes[index] == 4 || infoBytes[index] == 2) {
			long value = 0;
			// optionEnd is the index of the last value byte; for example, bytes 01 02 01 2C at
			// index 0 give length 2, optionEnd 3 and value 0x012C = 300.
			int optionEnd = index + infoBytes[index];
			do {
				index++;
				value *= 256;
				// Java bytes are signed, so adding 256 restores values 128 to 255: byte -1 counts
				// as 255.
				if (infoBytes[index] < 0) {
					value += 256 + infoBytes[index];
				} else {
					value += infoBytes[index];
				}

			} while (index < optionEnd && index < infoBytes.length);
			return value;
		} else {
			return -1;
		}
	}

	private ArrayList<MessagePacket> messages = new ArrayList<MessagePacket>();

	private Thread processThread;

	@Inject
	private ThreadGroup threadGroup;

	@Inject
	private SyslogPacketReceiver receiver;;

	@PostConstruct
	public void start() {
		processThread = new Thread(threadGroup, this, "Syslog message process thread");
		receiver.addListener(this);
		processThread.start();

	}

	private void processMessage(MessagePacket message) throws UnsupportedEncodingException {
		HashMap<String, Object> propertyMap = SyslogMessageParser.parseMessage(message);
		long serviceId = -1;
		long markerId = -1;
		String rowIdentifier = null;
		if (propertyMap.containsKey("mac:") && propertyMap.containsKey("ip:")
				&& propertyMap.containsKey("lease-time:")) {
			String mac = (String) propertyMap.get("mac:");
			String ip = (String) propertyMap.get("ip:");
			long leaseTimeOut = Long.parseLong((String) propertyMap.get("lease-time:"));
			if (propertyMap.containsKey("service_info:")) {
				String serviceInfo = propertyMap.get("service_info:").toString();
				// Two hex digits make one byte, so 0102012C becomes the four bytes 01 02 01 2C; a
				// non-hex pair throws NumberFormatException.
				byte[] infoBytes = new byte[serviceInfo.length() / 2];
				for (int i = 0; i < serviceInfo.length() / 2; i++) {
					String hex = serviceInfo.substring(i * 2, i * 2 + 2);
					int b = Integer.parseInt(hex, 16);
					infoBytes[i] = (byte) b;
				}
				// Type byte 1 is the service id, 2 a UTF-8 row identifier and 3 the marker id; any
				// other byte is stepped over one at a time.
				for (int i = 0; i < infoBytes.length; i++) {
					switch (infoBytes[i]) {
					case 1:
						serviceId = readUnsignedInt(infoBytes, i);
						if (serviceId < 0) {
							// An unsupported length drops the whole message without registering a
							// lease.
							return;
						}
						// Leaves i on the last value byte so the loop increment lands on the next
						// type byte: length 2 at i=0 moves i to 3, then the loop moves it to 4.
						i += 1 + infoBytes[i + 1];
						break;
					case 2:
						i++;
						// After i++ the index is on the length byte; the text starts right after
						// it, and i then advances to the text's last byte.
						rowIdentifier = new String(infoBytes, i + 1, infoBytes[i], "utf-8");
						i += infoBytes[i];
						break;
					case 3:
						markerId = readUnsignedInt(infoBytes, i);
						if (markerId < 0) {
							return;
						}
						i += 1 + infoBytes[i + 1];
						break;
					}
				}
			} else {
				rowIdentifier = mac + ip;
			}

			Lease currentLease = leaseManager.getLeaseByLeaseId(markerId);
			ArrayList<FlowNetwork> routednetworks = null;
			// The route list is copied so the new registration does not share the old lease's
			// collection; a lease without routes passes null.
			if (currentLease != null && !currentLease.getRouteNetworks().isEmpty()) {
				routednetworks = new ArrayList<FlowNetwork>(currentLease.getRouteNetworks());
			}
			leaseManager.registerLease(mac, ip, leaseTimeOut, rowIdentifier, serviceId, markerId,
					false, null, routednetworks, null);
		}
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
						// The wait is bounded so an interrupt is noticed within 100 ms, and
						// interruption ends the worker.
						messages.wait(100);
					} else {
						message = messages.remove(0);
					}
				}
				if (message != null) {
					try {
						processMessage(message);
					} catch (Exception ex) {
						// An IOException, such as UnsupportedEncodingException from
						// processMessage, ends the worker through the outer catch. Other failures,
						// such as a malformed lease-time, are logged and the next message is
						// processed.
						LOGGER.log(Level.SEVERE, "Error while processing message!", ex);
						if (ex instanceof IOException) {
							throw (IOException) ex;
						} else if (ex instanceof InterruptedException) {
							throw (InterruptedException) ex;
						}
					}
				}
			}
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Error while waiting for communication!", ex);
		} catch (InterruptedException e) {
			LOGGER.info("Exiting from process messages thread");
		}
	}

	public void stop() {
		processThread.interrupt();
	}
}
