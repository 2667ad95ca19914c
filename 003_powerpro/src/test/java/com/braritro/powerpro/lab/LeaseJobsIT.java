/*
 * Integration tests of how the gateway takes, keeps and releases client leases in the lab. Leases
 * arrive either as syslog lines from a DHCP or PPP daemon or as objects the server sends. Each
 * test checks the reports the server receives and the tc filters the gateway sets up for admission
 * and shaping. Further tests cover lease state queries, expiry, reporting again after the server
 * reconnects, and leases read back from disk after a restart.
 */
package com.braritro.powerpro.lab;

import java.io.File;
import java.nio.file.Files;

public class LeaseJobsIT extends LabTestCase
{
	private static final String MAC = Lab.CLIENT_MAC;
	private static final String IP = Lab.CLIENT_IP;

	@Override
	protected String[] options()
	{
		// getName is the running test method's name, so only testLeaseStateIsAnswered starts the
		// gateway with the second internal interface.
		return getName().equals("testLeaseStateIsAnswered") ? new String[] { "-i", "int1" } : new String[0];
	}

	@Override
	protected void beforeGateway() throws Exception
	{
		// A second internal interface, whose ingress qdisc takes the same handle as int0's
		if (getName().equals("testLeaseStateIsAnswered"))
		{
			// The veth pair is made in the gw namespace and brought up here, because setUp runs
			// this hook before the gateway starts.
			Lab.exec("gw", "ip", "link", "add", "int1", "type", "veth", "peer", "name", "int1p");
			Lab.exec("gw", "ip", "addr", "add", "10.21.0.1/24", "dev", "int1");
			Lab.exec("gw", "ip", "link", "set", "int1", "up");
			Lab.exec("gw", "ip", "link", "set", "int1p", "up");
		}
	}

	/**
	 * Builds the object from property setters in XMLDecoder form. Values are inserted as given, so
	 * they must contain no XML special characters.
	 */
	private static String staticLease(long leaseId, String ip, String mac, int service, String row)
	{
		return "<object class=\"com.braritro.powerpro.lan.mserver.StaticLeaseUpdate\">"
				+ "<void property=\"leaseId\"><long>" + leaseId + "</long></void>"
				+ "<void property=\"staticIp\"><string>" + ip + "</string></void>"
				+ "<void property=\"mac\"><string>" + mac + "</string></void>"
				+ "<void property=\"serviceId\"><int>" + service + "</int></void>"
				+ "<void property=\"rowIdentifier\"><string>" + row + "</string></void></object>";
	}

	private static String leaseState(String arguments)
	{
		// The arguments become the object's constructor arguments, such as a lease id as a long,
		// or an IP and a MAC with <null/> in place of either.
		return "<object class=\"com.braritro.powerpro.lan.mserver.LeaseStatePacket\">" + arguments + "</object>";
	}

	/** The example static lease: 1001 for the client's address and MAC, service 7, row-1001. */
	private void staticLease() throws Exception
	{
		// Waiting for the report orders the filter check after the gateway has taken the lease.
		Lab.sendExample(server, "static-lease.xml");
		String update = server.received("LeaseUpdateRequest", 30);
		assertTrue(update, update.contains("leaseId=1001, rowIdentifier=row-1001, mac=" + MAC + ", ip=" + IP + ", serviceId=7"));
		Lab.eventually("lease admitted", 30, () -> Lab.admitted(IP, MAC));
	}

	public void testDhcpLeaseFromSyslog() throws Exception
	{
		// An ACK without a MAC gives no lease: nothing about its address reaches the server, and
		// the address stays dropped, as the end of the test checks.
		Lab.syslog("dhcpd", "DHCPACK ip: 10.20.0.11 lease-time: 3600");
		// Service 7, row row-7 and lease id 100 are packed into service_info, and the same three
		// values must come back in the report.
		Lab.syslog("dhcpd", "DHCPACK mac: " + MAC + " ip: " + IP + " lease-time: 3600 service_info: " + serviceInfo(7, "row-7", 100));
		String update = server.received("LeaseUpdateRequest", 30);
		assertTrue(update, update.contains("leaseId=100, rowIdentifier=row-7, mac=" + MAC + ", ip=" + IP + ", serviceId=7"));
		String notification = server.received("LeaseActivatedNotification", 30);
		assertTrue(notification, notification.contains("rowIdentifier=row-7, mac=" + MAC));
		Lab.eventually("lease admitted", 30, () -> Lab.admitted(IP, MAC));
		// Two entries are expected for the address, and the first one must carry a flowid.
		Lab.eventually("lease shaped", 30, () -> Lab.shaping(IP).size() == 2);
		assertTrue(Lab.shaping(IP).get(0), Lab.shaping(IP).get(0).contains("flowid"));

		// Without service_info the lease is still activated; the test waits only for the
		// notification here, not for a LeaseUpdateRequest.
		Lab.syslog("dhcpd", "DHCPACK mac: 02:00:00:00:00:12 ip: 10.20.0.12 lease-time: 3600");
		notification = server.received("LeaseActivatedNotification", 30);
		assertTrue(notification, notification.contains("mac=02:00:00:00:00:12"));
		Lab.eventually("lease without service info admitted", 30, () -> Lab.admitted("10.20.0.12", "02:00:00:00:00:12"));
		// Checked at once, because by now the earlier ACK without a MAC has long been handled and
		// its address must have only the drop entry.
		assertTrue(Lab.dropped("10.20.0.11"));
		assertTrue(server.all(line -> line.contains("10.20.0.11")).isEmpty());
	}

	public void testPppoeSessionFromSyslog() throws Exception
	{
		File radius = new File("/var/run/radattr.ppp9");
		// The attribute file for ppp9 supplies the MAC, row, service and lease id that the report
		// must show. It is deleted in finally, so no later test finds it.
		Files.writeString(radius.toPath(), "Calling-Station-Id 02:00:00:00:00:20\nSession-Timeout 3600\nBrariTro-Row-Identifier row-20\n"
				+ "BrariTro-Service-Identifier 7\nBrariTro-Lease-Identifier 120\n");
		try
		{
			// ppp8 has no radius file: its message is skipped and the next one still processed
			Lab.syslog("pppd", "user: bob ip: 10.20.0.21 ifname: ppp8 lease-time: 3600");
			Lab.syslog("pppd", "user: alice ip: 10.20.0.20 ifname: ppp9");
			String update = server.received("LeaseUpdateRequest", 30);
			assertTrue(update, update.contains("leaseId=120, rowIdentifier=row-20, mac=02:00:00:00:00:20, ip=10.20.0.20, serviceId=7"));
			Lab.eventually("session admitted", 30, () -> Lab.admitted("10.20.0.20", "02:00:00:00:00:20"));
		}
		finally
		{
			radius.delete();
		}
		// The lease file is read after the gateway stops, and whitespace is stripped so the check
		// does not depend on the XML's layout.
		gateway.stop();
		String lease = Files.readString(new File("/tmp/powerpro-lab/db/leases/lease_02:00:00:00:00:20.xml").toPath());
		assertTrue(lease, lease.replaceAll("\\s", "").contains("<voidproperty=\"ifName\"><string>ppp9</string></void>"));
	}

	public void testStaticLeaseUpdate() throws Exception
	{
		staticLease();
		Lab.eventually("lease shaped", 30, () -> !Lab.shaping(IP).isEmpty());
		// Same lease id and MAC with a new address: the old address ends up dropped and the new
		// one gets no MAC filter entries.
		Lab.send(server, staticLease(1001, "10.99.0.5", MAC, 7, "row-1001"));
		Lab.eventually("lease released", 30, () -> Lab.dropped(IP));
		assertTrue(Lab.macFilter("10.99.0.5").isEmpty());
	}

	public void testDynamicLeaseUpdateActivatesOnce() throws Exception
	{
		Lab.sendExample(server, "dynamic-lease.xml");
		String update = server.received("LeaseUpdateRequest", 30);
		assertTrue(update, update.contains("leaseId=1002, rowIdentifier=row-1002, mac=02:00:00:00:00:11, ip=10.20.0.11, serviceId=7"));
		Lab.eventually("lease admitted", 30, () -> Lab.admitted("10.20.0.11", "02:00:00:00:00:11"));
		// Same lease 1002 and MAC with a new address, passed as constructor arguments. The checks
		// after it show the old address still admitted and the new one dropped, so the lease was
		// activated only once.
		Lab.send(server, "<object class=\"com.braritro.powerpro.lan.mserver.DynamicLeaseUpdate\"><long>1002</long><string>10.20.0.12</string>"
				+ "<string>02:00:00:00:00:11</string><int>7</int><string>row-1002</string><long>3600</long></object>");
		Lab.sendExample(server, "lease-state.xml");
		// Waiting for this answer orders the two checks below after the update has been handled.
		server.received("LeaseStateResponse", 30);
		assertTrue(Lab.admitted("10.20.0.11", "02:00:00:00:00:11"));
		assertTrue(Lab.dropped("10.20.0.12"));
	}

	public void testLeaseStopReleases() throws Exception
	{
		staticLease();
		Lab.eventually("lease shaped", 30, () -> !Lab.shaping(IP).isEmpty());
		// The stop must both drop the address and remove its shaping; each is polled on its own.
		Lab.sendExample(server, "lease-stop.xml");
		Lab.eventually("lease released", 30, () -> Lab.dropped(IP));
		Lab.eventually("shaping removed", 30, () -> Lab.shaping(IP).isEmpty());
	}

	public void testLeaseChangeMovesToANewLease() throws Exception
	{
		staticLease();
		Lab.sendExample(server, "lease-change.xml");
		String update = server.received("LeaseUpdateRequest", 30);
		assertTrue(update, update.contains("leaseId=1003, rowIdentifier=row-1003, mac=" + MAC + ", ip=" + IP + ", serviceId=7"));
		// Asks by the new lease id, which must now be active for the same MAC.
		Lab.send(server, leaseState("<long>1003</long>"));
		String state = server.received("LeaseStateResponse", 30);
		assertTrue(state, state.contains("leaseId=1003") && state.contains("Lease is active for MAC " + MAC));
		assertTrue(Lab.admitted(IP, MAC));

		// A change that names no service keeps the lease's own
		Lab.send(server, "<object class=\"com.braritro.powerpro.lan.mserver.LeaseChangePacket\"><long>1003</long>"
				+ "<void property=\"newLeaseId\"><long>1004</long></void><void property=\"rowIdentifier\"><string>row-1004</string></void></object>");
		update = server.received("LeaseUpdateRequest", 30);
		assertTrue(update, update.contains("leaseId=1004, rowIdentifier=row-1004, mac=" + MAC + ", ip=" + IP + ", serviceId=7"));
	}

	public void testLeaseServiceChangeRoutesItsSubnets() throws Exception
	{
		staticLease();
		Lab.sendExample(server, "lease-service-change.xml");
		// The service change must route a /30 via the client on int0 with realm 1, and each of its
		// four addresses, .0 to .3, gets MAC filter entries of its own.
		Lab.eventually("subnet routed", 30,
				() -> Lab.exec("gw", "ip", "route", "show", "table", "all").contains("10.50.0.0/30 via " + IP + " dev int0 table powerpro realm 1"));
		for (int i = 0; i < 4; i++)
		{
			// i changes in the loop and cannot be captured, so the address is copied into child
			// for the lambda.
			String child = "10.50.0." + i;
			Lab.eventually("child lease " + child, 30, () -> !Lab.macFilter(child).isEmpty());
		}
		Lab.sendExample(server, "lease-state.xml");
		String state = server.received("LeaseStateResponse", 30);
		// The state answer must show the new service, 8.
		assertTrue(state, state.contains("serviceId=8"));
	}

	public void testLeaseStateIsAnswered() throws Exception
	{
		staticLease();
		Lab.eventually("lease shaped", 30, () -> !Lab.shaping(IP).isEmpty());
		// tc objects that the gateway did not make: an htb qdisc and class, a class with a hex
		// minor, and a link to a one-bucket table
		String root = Lab.tc("q", "s", "dev", "ext0").split(" ")[2];
		Lab.tc("qdisc", "add", "dev", "ext0", "parent", root + "1", "handle", "50:", "htb");
		Lab.tc("class", "add", "dev", "ext0", "parent", "50:", "classid", "50:1", "htb", "rate", "1mbit");
		Lab.tc("class", "add", "dev", "ext0", "parent", root, "classid", root + "a", "cbq", "rate", "1mbit", "prio", "5");
		Lab.tc("filter", "add", "dev", "ext0", "parent", root, "prio", "9", "handle", "30:", "protocol", "ip", "u32", "divisor", "1");
		Lab.tc("filter", "add", "dev", "ext0", "parent", root, "prio", "9", "protocol", "ip", "u32", "match", "ip", "dst", "10.99.0.0/24", "link", "30:");
		// These objects were not made by the gateway. With them present, the answer must still
		// give the lease text, the source and MAC keys, and the /32 source and destination.
		Lab.sendExample(server, "lease-state.xml");
		String byId = server.received("LeaseStateResponse", 30);
		assertTrue(byId, byId.contains("Lease is active for MAC " + MAC + " and IP " + IP + " at lab-gateway"));
		assertTrue(byId, byId.contains(Lab.ipKey(IP, 12)) && byId.contains(Lab.macKey(MAC)));
		assertTrue(byId, byId.contains("source IP: " + IP + "/32") && byId.contains("destination IP: " + IP + "/32"));

		// Queries first by IP with no MAC, then by lower-case MAC with no IP; both must find lease
		// 1001.
		Lab.send(server, leaseState("<string>" + IP + "</string><null/>"));
		assertTrue(server.received("LeaseStateResponse", 30).contains("leaseId=1001"));
		Lab.send(server, leaseState("<null/><string>" + MAC.toLowerCase() + "</string>"));
		assertTrue(server.received("LeaseStateResponse", 30).contains("leaseId=1001"));
		Lab.send(server, leaseState("<long>4242</long>"));
		String unknown = server.received("LeaseStateResponse", 30);
		// An unknown id is still answered, echoing the id along with the no-lease text.
		assertTrue(unknown, unknown.contains("leaseId=4242") && unknown.contains("No active lease on gateway lab-gateway"));
	}

	public void testExpiredLeaseIsReleased() throws Exception
	{
		// The lease time is 2 seconds, and the 90 second wait leaves the gateway ample time to
		// handle the expiry.
		Lab.syslog("dhcpd", "DHCPACK mac: " + MAC + " ip: " + IP + " lease-time: 2 service_info: " + serviceInfo(7, "row-7", 130));
		Lab.eventually("lease admitted", 30, () -> Lab.admitted(IP, MAC));
		Lab.eventually("lease expired", 90, () -> Lab.dropped(IP));
	}

	public void testLeasesAreReportedAgainAfterAReconnect() throws Exception
	{
		staticLease();
		// With the server gone, a lease taken meanwhile must still be admitted, and reported once
		// a server is back.
		server.stop();
		// The pause lets the lease below arrive while no server is connected.
		Thread.sleep(2000);
		Lab.syslog("dhcpd", "DHCPACK mac: 02:00:00:00:00:12 ip: 10.20.0.12 lease-time: 3600 service_info: " + serviceInfo(7, "row-12", 140));
		Lab.eventually("lease admitted while away", 30, () -> Lab.admitted("10.20.0.12", "02:00:00:00:00:12"));
		// The field is replaced so tearDown stops the new server and not the old one.
		server = Lab.server();
		server.await(line -> line.startsWith("connected /10.30.0.1"), 60);
		String missed = server.received("LeaseUpdateRequest", 30);
		assertTrue(missed, missed.contains("leaseId=140, rowIdentifier=row-12"));
		assertTrue(server.received("LeaseActivatedNotification", 30).contains("rowIdentifier=row-12"));
		// After the missed lease, the report that names lease 1001 must also name 140, so all
		// leases are sent again.
		String all = server.await(line -> line.startsWith("<<< LeaseUpdateRequest") && line.contains("leaseId=1001"), 30);
		assertTrue(all, all.contains("leaseId=140"));
	}

	public void testLeasesSurviveARestart() throws Exception
	{
		staticLease();
		// Stopping the gateway first; the lease must then be on disk in a file named after its
		// MAC.
		gateway.stop();
		assertTrue(new File("/tmp/powerpro-lab/db/leases/lease_" + MAC + ".xml").isFile());
		// A lease file cut short, as a crash while writing it leaves it, is skipped
		Files.writeString(new File("/tmp/powerpro-lab/db/leases/lease_02:00:00:00:00:99.xml").toPath(), "<?xml version=\"1.0\"?><java><object class=");
		// Restarted with Lab.gateway, not startGateway, and kept in the field so tearDown stops
		// it.
		gateway = Lab.gateway();
		// The server's output lines seen before are skipped, so only a report sent after the
		// restart can match.
		String update = server.await(line -> line.startsWith("<<< LeaseUpdateRequest") && line.contains("leaseId=1001"), 60);
		assertTrue(update, update.contains("mac=" + MAC + ", ip=" + IP));
		Lab.eventually("lease admitted again", 30, () -> Lab.admitted(IP, MAC));
		Lab.eventually("lease shaped again", 30, () -> !Lab.shaping(IP).isEmpty());
	}
}
