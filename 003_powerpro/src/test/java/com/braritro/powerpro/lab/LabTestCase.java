/*
 * Base class for lab tests. setUp brings the lab up, runs the subclass hook and starts the server,
 * waiting until it listens. It then starts the gateway with the subclass's options, sends the
 * example flows and waits until the gateway's routes show them. tearDown stops whichever processes
 * were started and always takes the lab down.
 */
package com.braritro.powerpro.lab;

import junit.framework.TestCase;

/**
 * A fresh lab for each test, with the stand-in server running and the gateway started as the
 * README starts it, connected and shaping by the example flows.
 */
public abstract class LabTestCase extends TestCase
{
	protected Lab.Running server;
	protected Lab.Running gateway;

	/** Options added to the gateway's command line. */
	protected String[] options()
	{
		return new String[0];
	}

	/** Runs after the lab is up and before the gateway starts. */
	protected void beforeGateway() throws Exception
	{
	}

	@Override
	protected void setUp() throws Exception
	{
		Lab.up();
		beforeGateway();
		server = Lab.server();
		server.await(line -> line.startsWith("listening"), 30);
		startGateway();
		Lab.sendExample(server, "flows.xml");
		// A route to the example network appearing in any table shows the flows were applied;
		// polled for up to 60 seconds.
		Lab.eventually("flows applied", 60, () -> Lab.exec("gw", "ip", "route", "show", "table", "all").contains("10.60.0.0/16"));
	}

	protected void startGateway() throws Exception
	{
		gateway = Lab.gateway(options());
		// Returns only after the gateway has connected and asked for flows, so the flows sent in
		// setUp reach a gateway that is ready for them.
		server.await(line -> line.startsWith("connected /10.30.0.1"), 60);
		server.received("FlowRequest", 60);
	}

	@Override
	protected void tearDown() throws Exception
	{
		try
		{
			if (gateway != null)
				gateway.stop();
			if (server != null)
				server.stop();
		}
		finally
		{
			// In finally, so the lab goes down even when stopping a process throws.
			Lab.down();
		}
	}

	/** The hex form of a DHCP service_info: service, row and lease id. */
	protected static String serviceInfo(int service, String row, int leaseId)
	{
		// serviceInfo(7, "row-7", 100) gives 010107, then 0205, then the row's characters as
		// 726f772d37, then 03020064. The service and the row length must fit in one byte and the
		// lease id in two for each field to keep its width.
		StringBuilder hex = new StringBuilder(String.format("0101%02x02%02x", service, row.length()));
		for (char c : row.toCharArray())
			hex.append(String.format("%02x", (int) c));
		hex.append(String.format("0302%04x", leaseId));
		return hex.toString();
	}
}
