/*
 * Adds an agent id to the queue, thread and timestamp fields carried by InfoPacket; the copy
 * constructor takes those inherited fields from the given packet.
 */
package com.braritro.powerpro.internet.mserver;

/**
 * Data packet that is exchanged between client and server. 
 */
public class ResponsePacket extends InfoPacket
{

	private Integer agentId;

	public ResponsePacket()
	{
	}

	public ResponsePacket(ResponsePacket originalPacket)
	{
		super(originalPacket);
	}

	public void setAgentId(Integer agentId)
	{
		this.agentId = agentId;
	}

	public Integer getAgentId()
	{
		return agentId;
	}

}
