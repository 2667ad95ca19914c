/*
 * Serializable packet carrying a queue id, a sending thread id and a millisecond timestamp. New
 * packets stamp the current time, and the copy constructor carries all three fields over so that a
 * reply keeps the request's identity.
 */
package com.braritro.powerpro.internet.mserver;

import java.io.Serializable;

/**
 * General informational packet exchanged between client and server both ways
 */
public class InfoPacket implements Serializable
{
	/**
	 * Fixed so that both ends deserialize this class with a matching stream identifier even after
	 * the class is recompiled.
	 */
	private static final long serialVersionUID = -5863828773144088211L;
	private Integer queueId;
	private long timeStamp;
	private String threadId;

	public InfoPacket()
	{
		// Wall-clock milliseconds at construction; setTimeStamp can replace it afterwards.
		timeStamp = System.currentTimeMillis();
	}
	
	public InfoPacket(InfoPacket originalPacket)
	{
		// Copies the timestamp instead of taking a fresh one, so the copy reports when the
		// original was requested.
		this.timeStamp = originalPacket.timeStamp;
		this.queueId = originalPacket.queueId;
		this.threadId = originalPacket.threadId;
	}
	
	/**
	 * Queue id from which response was requested
	 * @return
	 */
	public Integer getQueueId()
	{
		return queueId;
	}

	/**
	 * Id of the thread which sent requests. 
	 * 
	 * @return
	 */
	public String getThreadId()
	{
		return threadId;
	}

	/**
	 * @param queueId Queue from which response was requested
	 */
	public void setQueueId(Integer queueId)
	{
		this.queueId = queueId;
	}

	/**
	 * @param threadId Id of the thread which sent request
	 */
	public void setThreadId(String threadId)
	{
		this.threadId = threadId;
	}

	/**
	 * @return Time and date when response was requested
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @param timeStamp
	 * Time when response was requested
	 */
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

}
