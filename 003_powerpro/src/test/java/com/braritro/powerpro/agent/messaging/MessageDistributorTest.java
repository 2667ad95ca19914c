/*
 * Checks routing by class and superclass, the begin, process and end order, and that one failing
 * listener does not stop the others.
 */
package com.braritro.powerpro.agent.messaging;

import com.braritro.powerpro.lan.mserver.ArpPingPacket;
import com.braritro.powerpro.lan.mserver.GatewayRequest;
import com.braritro.powerpro.lan.mserver.LeaseStopPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class MessageDistributorTest extends TestCase
{
	/**
	 * Records each call by name. When fail is set, processMessage throws after recording.
	 */
	static class Recorder implements MessageListener
	{
		final List<String> calls = new ArrayList<String>();
		private final boolean fail;

		Recorder(boolean fail)
		{
			this.fail = fail;
		}

		public void beginProcessing()
		{
			calls.add("begin");
		}

		public void processMessage(Object message)
		{
			calls.add(message.getClass().getSimpleName());
			if (fail)
				throw new IllegalStateException("listener failed");
		}

		public void endProcessing()
		{
			calls.add("end");
		}
	}

	public void testMessagesGoToTheListenersOfTheirClass()
	{
		MessageDistributor distributor = new MessageDistributorImpl();
		// This listener throws on every message, yet its endProcessing must still be recorded.
		Recorder stops = new Recorder(true);
		Recorder pings = new Recorder(false);
		Recorder requests = new Recorder(false);
		distributor.addMessageListener(LeaseStopPacket.class, stops);
		distributor.addMessageListener(ArpPingPacket.class, pings);
		distributor.addMessageListener(GatewayRequest.class, requests);

		distributor.distributeMessage(new LeaseStopPacket(1L, true));
		distributor.distributeMessage(new ArpPingPacket());
		// No listener matches a String, so the distributor only logs a warning and no recorder
		// changes.
		distributor.distributeMessage("not a packet");

		assertEquals(Arrays.asList("begin", "LeaseStopPacket", "end"), stops.calls);
		assertEquals(Arrays.asList("begin", "ArpPingPacket", "end"), pings.calls);
		// The listener for GatewayRequest receives both packets. This holds only because the
		// distributor walks up to that superclass from each packet's class.
		assertEquals(Arrays.asList("begin", "LeaseStopPacket", "end", "begin", "ArpPingPacket", "end"), requests.calls);
	}
}
