/*
 * Owns one UDP socket and one daemon thread. The thread copies each datagram into a MessagePacket
 * and passes it to a snapshot of the listeners. Closing the socket in stop is the only way the
 * loop ends.
 */
package com.braritro.powerpro.syslog.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Listens for syslog messages on UDP port 514 and hands every datagram to every listener.
 */
public class SyslogPacketReceiver implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(SyslogPacketReceiver.class.getName());

	public static final int SYSLOG_PORT = 514;

	private final List<SysLogPacketListener> listeners = new ArrayList<SysLogPacketListener>();
	private DatagramSocket socket;

	public void addListener(SysLogPacketListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@PostConstruct
	public void start() throws SocketException
	{
		// Binding fails with a SocketException if the port is taken. On many systems, ports below
		// 1024 also need extra privileges.
		socket = new DatagramSocket(SYSLOG_PORT);
		Thread thread = new Thread(this, "Syslog receiver thread");
		thread.setDaemon(true);
		thread.start();
	}

	@PreDestroy
	public void stop()
	{
		// Closing makes the blocked receive throw and isClosed return true, which ends the loop.
		socket.close();
	}

	public void run()
	{
		// Large enough for any UDP payload. The buffer is reused, so each packet gets only a copy
		// of the received bytes.
		byte[] buffer = new byte[65536];
		while (!socket.isClosed())
		{
			// Created again each time because receive shrinks the packet's length to the size of
			// the datagram just read.
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(datagram);
			}
			catch (IOException ex)
			{
				// An error after close is the expected way the loop ends, so it is not logged.
				if (!socket.isClosed())
					LOGGER.log(Level.SEVERE, "Error while receiving syslog messages", ex);
				continue;
			}
			MessagePacket packet = new MessagePacket(Arrays.copyOf(datagram.getData(), datagram.getLength()), datagram.getAddress(),
					System.currentTimeMillis());
			List<SysLogPacketListener> receivers;
			synchronized (listeners)
			{
				receivers = new ArrayList<SysLogPacketListener>(listeners);
			}
			// Listeners run in registration order on this thread, so a slow one delays the next
			// datagram.
			for (SysLogPacketListener listener : receivers)
				listener.processPacket(packet);
		}
	}
}
