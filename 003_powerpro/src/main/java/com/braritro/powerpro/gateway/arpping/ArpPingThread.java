/*
 * Runs one arping process for a packet and relays each non-blank output line to the message queue
 * as an ArpPingResponse. The constructor fixes the task id from the packet and records whether the
 * JVM user is root. run sets a deadline seven minutes ahead and builds a command only on Linux or
 * Unix hosts, using the syntax for the chosen ArpingType and a sudo prefix when not root. It reads
 * output until the stream ends, stopThread sets the stop flag, or the deadline passes.
 * incrementThreadExpiring pushes the deadline out under the same lock that run uses to check it.
 */
package com.braritro.powerpro.gateway.arpping;

import com.braritro.powerpro.agent.pool.PoolTask;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.lan.mserver.ArpPingPacket;
import com.braritro.powerpro.lan.mserver.ArpPingResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArpPingThread implements PoolTask{
	private static final String EMPTY_STR = "";

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ArpPingThread.class.getName());

	private ArpPingPacket pingPacket;
	
	/**
	 * Set by stopThread and checked before each read of the process output.
	 */
	private boolean stoped;
	
	private String threadId;
	
	private Thread executionThread;

	private static final Runtime rtime = Runtime.getRuntime();

	private static final String os = System.getProperty("os.name");

	/**
	 * An absolute deadline in epoch milliseconds; run sets it when it starts.
	 */
	private long threadExpiring;

	private MessageQueue messageQueue;

	private String interfaceName;
	
	private boolean runAsRoot;
	
	private ArpingType type;
	
	private String localIp;
	
	/**
	 * Time in milliseconds a ping thread stays alive, and the amount it is
	 * extended by on each refresh.
	 */
	public static final long DEFAULT_MONITOR_THREAD_EXPIRING_TIME = 420000l;//7 minutes
	
	/**
	 * This method is responsible for constructing the pingThread id that will be contained in the thread pool to identify the thread
	 * @param packet {@link ArpPingPacket}
	 * @return pingThread id
	 */
	public static String constructThreadId(final ArpPingPacket packet) {
		String id = null;
		if (packet.getLeaseId() != null) {
			id = ""+ packet.getLeaseId();
		} else {
			id = ""+packet.getIpAddress();
		}
		id += ":" + packet.getQueueId();
		return id;
	}

	public ArpPingThread(ArpPingPacket pingPacket, String interfaceName, String localIp, MessageQueue messageQueue, ArpingType type) {
		this.pingPacket =pingPacket;
		this.threadId =  getIdString();
		this.messageQueue=messageQueue;
		this.interfaceName = interfaceName;
		this.type = type;
		this.localIp=localIp;
		// Only an exact "root" user name skips the sudo prefix.
		if ( System.getProperty("user.name").equals("root")){
			runAsRoot = true;
		}
		
	}

	/**
	 * Creates the unix arping command according to the given
	 * {@link ArpPingPacket}
	 * 
	 * @param packet
	 *            {@link ArpPingPacket}
	 * @return The command line to run, or null if the packet has no valid ip
	 *         address
	 */
	private String createUnixARPingCommand(final ArpPingPacket packet) {
		StringBuffer buffer = new StringBuffer();
		// A null, empty or non-IPv4 address yields null, and run then returns without starting any
		// process.
		if (packet.getIpAddress() != null && !packet.getIpAddress().equals(EMPTY_STR)
				&& isIpv4Address(packet.getIpAddress())) {
			if ( !runAsRoot){
				buffer.append("sudo ");
			}
			switch (type) {
			case IPUTILS:
				createIpUtilsArpingCommand(packet, buffer);
				break;
				case DEBIAN:
					createDebinArpingCommand(packet, buffer);
				break;
			default:
				break;
			}
			return buffer.toString();
		} else {
			return null;
		}
	}
	
	private static boolean isIpv4Address(final String value) {
		// The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts, the last
		// one empty, and is rejected.
		String[] parts = value.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (c < '0' || c > '9') {
					return false;
				}
			}
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	private void createIpUtilsArpingCommand(final ArpPingPacket packet, final StringBuffer buffer){
		buffer.append("arping");
		// Without an explicit count the wait is scaled as if for one ping.
		int cnt=1;
		if (packet.getPingCount() > 0) {
			buffer.append(" -c ");
			buffer.append(packet.getPingCount());
			cnt = packet.getPingCount();
		}
		buffer.append(" -I ");
		buffer.append(this.interfaceName);
		
		buffer.append(" -s ");
		buffer.append(this.localIp);
				
		// The timeout is in milliseconds per ping, and -w receives the total in whole seconds:
		// timeout 3000 with count 4 gives "-w 12", timeout 2500 with no count gives "-w 2", and
		// 999 adds no -w.
		if (packet.getTimeout() >=1000) {
			buffer.append(" -w ");
			buffer.append(packet.getTimeout()/1000 * cnt);
		}

		buffer.append(" ");
		buffer.append(packet.getIpAddress()); 

	}
	
	private void createDebinArpingCommand(final ArpPingPacket packet, final StringBuffer buffer){
		// Same structure as the iputils form, but with the command name and -i/-S interface and
		// source flags used by the Debian variant.
		buffer.append("arping-debian");
		int cnt=1;
		if (packet.getPingCount() > 0) {
			buffer.append(" -c ");
			buffer.append(packet.getPingCount());
			cnt = packet.getPingCount();
		}
		buffer.append(" -i ");
		buffer.append(this.interfaceName);
		
		buffer.append(" -S ");
		buffer.append(this.localIp);
		
		if (packet.getTimeout() >=1000) {
			buffer.append(" -w ");
			buffer.append(packet.getTimeout()/1000 * cnt);
		}
		
		buffer.append(" ");
		buffer.append(packet.getIpAddress()); 
	}
	

	private String getIdString(){
		return constructThreadId(this.pingPacket);
		
	}
	
	@Override
	public String getThreadId() {
		return threadId;
	}

	@Override
	public void incrementThreadExpiring(long time) {
		synchronized(this){
			// Holds the same lock as the deadline check in run, so an extension and a check never
			// interleave.
			threadExpiring += time;
		}
	}

	/**
	 * Starts the arping process for the given packet.
	 * 
	 * @return the started process, or null if no command could be built or
	 *         the process failed to start
	 */
	public Process pingAddress(final ArpPingPacket packet) {
		String pingCommand = null;
		/* create the command to execute */
		if (os.toLowerCase().startsWith("linux")
				|| os.toLowerCase().startsWith(
				"unix")) {
			pingCommand = createUnixARPingCommand(packet);
		}
		// run the command if it exists
		if (pingCommand == null) {
			return null;
		}
		try {
			return rtime.exec(pingCommand);
			
		} catch (final IOException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public void run() {
		try {
			threadExpiring = System.currentTimeMillis()+ DEFAULT_MONITOR_THREAD_EXPIRING_TIME;
			
			
			Process process = pingAddress(this.pingPacket);
			if ( process == null ){
				return;
			}
			BufferedReader in;
			String inputLine = null, response;
			try {
				in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					// Stopping is noticed only between lines, because readLine blocks until output
					// arrives.
					while (!this.stoped && (inputLine = in.readLine()) != null) {
						if (inputLine.trim().length() > 0) {
							response = inputLine + "\n";
							ArpPingResponse monPingPacket = new ArpPingResponse();
							monPingPacket.setLeaseId(pingPacket.getLeaseId());
							monPingPacket.setIpAddress(pingPacket.getIpAddress());
							monPingPacket.setQueueId(pingPacket.getQueueId());
							monPingPacket.setPingResponse(response);
							// Each line is sent as its own response carrying the lease id, IP and
							// queue id, so the requester receives output as it is produced.
							messageQueue.postMessage(monPingPacket, monPingPacket.getQueueId()!=null?Integer.MAX_VALUE:0, 172800, null, false);
						}
						synchronized (ArpPingThread.this) {
							// The deadline is checked only after a line has been read.
							if (System.currentTimeMillis() >= threadExpiring) {
								break;
							}
						}
					}
				} finally {
					try {
						in.close();
					} catch (final IOException ex) {
						LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}
			} finally {
				// Destroys the process on every exit path, including a stop, an expired deadline
				// or an exception.
				process.destroy();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		
	}

	@Override
	public void setExecutionThread(Thread executionThread) {
		this.executionThread = executionThread;
		
	}

	@Override
	public void stopThread() {
		this.stoped = true;
		// The interrupt is meant to wake the executing thread, since the stop flag alone is read
		// only between lines.
		executionThread.interrupt();
	}

}
