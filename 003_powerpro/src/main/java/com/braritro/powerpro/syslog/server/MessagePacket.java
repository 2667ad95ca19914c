/*
 * Immutable apart from its array, which is stored and returned as given. The receiver hands each
 * packet its own copy of the bytes, stamped with the arrival time in milliseconds.
 */
package com.braritro.powerpro.syslog.server;

import java.net.InetAddress;

/**
 * One received syslog datagram: its bytes, its sender and when it arrived.
 */
public class MessagePacket
{
	private final byte[] data;
	private final InetAddress sender;
	private final long timeStamp;

	public MessagePacket(byte[] data, InetAddress sender, long timeStamp)
	{
		this.data = data;
		this.sender = sender;
		this.timeStamp = timeStamp;
	}

	public byte[] getData()
	{
		return data;
	}

	public InetAddress getSender()
	{
		return sender;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}
}
