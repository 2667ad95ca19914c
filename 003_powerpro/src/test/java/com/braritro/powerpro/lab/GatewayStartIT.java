/*
 * Brings the lab up before each test and down after it. One test starts the server and then the
 * gateway, and waits for the connection, a lease report naming the internal network and a flow
 * request. It then checks that the gateway is alive and that the ingress qdisc exists on int0. The
 * other test passes an unknown interface and expects a nonzero exit with the usage text.
 */
package com.braritro.powerpro.lab;

import junit.framework.TestCase;

public class GatewayStartIT extends TestCase
{
	@Override
	protected void setUp() throws Exception
	{
		Lab.up();
	}

	@Override
	protected void tearDown() throws Exception
	{
		Lab.down();
	}

	public void testGatewayComesUpAndReportsToTheServer() throws Exception
	{
		Lab.Running server = Lab.server();
		server.await(line -> line.startsWith("listening"), 30);
		Lab.Running gateway = Lab.gateway();
		try
		{
			server.await(line -> line.startsWith("connected /10.30.0.1"), 60);
			String networks = server.received("LeaseUpdateRequest", 60);
			assertTrue(networks, networks.contains("leaseNetworks=[FlowNetwork{networkAddress=10.20.0.0, maskBits=24}]"));
			server.received("FlowRequest", 60);
			assertTrue(gateway.isAlive());
			assertTrue(Lab.tc("q", "s").contains("qdisc ingress ffff: dev int0"));
		}
		finally
		{
			// Stopped in finally, so a failed wait does not leave either process running when
			// tearDown takes the lab down.
			gateway.stop();
			server.stop();
		}
	}

	public void testUnknownInterfaceIsRefusedWithTheUsage() throws Exception
	{
		Lab.Running gateway = Lab.gateway("-i", "nosuch0");
		assertTrue(gateway.waitFor(60) != 0);
		String output = gateway.output();
		assertTrue(output, output.contains("Invalid interface nosuch0"));
		assertTrue(output, output.contains("--route-table=table"));
	}
}
