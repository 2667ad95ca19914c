/*
 * Holds the event name string signalling that the agent server is down.
 */
package com.braritro.powerpro.internet.client;

public class AgentManagerEvents {
	public static final String AGENT_SERVER_IS_DOWN = "agentServerIsDown";
}
