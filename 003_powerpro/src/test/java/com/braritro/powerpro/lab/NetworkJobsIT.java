/*
 * Integration tests that start the gateway in the lab and check the kernel state it builds: tc
 * filters and classes, ipset sets, iptables chains, policy routes and whether the client can reach
 * it. options() picks each test's gateway arguments from the test name, and beforeGateway()
 * prepares the gw host before start. Most tests check the state at start, send a server request
 * such as a static lease or a flow list, wait with Lab.eventually until the gateway applies it,
 * then undo it and wait for the state to revert. The server and gateway fields come from
 * LabTestCase.
 */
package com.braritro.powerpro.lab;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class NetworkJobsIT extends LabTestCase
{
	/**
	 * The tests expect the static lease to admit exactly this MAC and IP pair of the lab client.
	 */
	private static final String MAC = Lab.CLIENT_MAC;
	private static final String IP = Lab.CLIENT_IP;

	/**
	 * Matches the literal JUnit test name, so a renamed test silently starts the gateway with no
	 * extra arguments.
	 */
	@Override
	protected String[] options()
	{
		switch (getName())
		{
		case "testTcMacFilterAtStart":
			return new String[] { "-nf", "10.21.0.0/24" };
		case "testIpsetMacFilter":
			return new String[] { "-f", "ipset" };
		case "testPolicyRouting":
			return new String[] { "-ert", "102", "--extra-route-table=extra" };
		case "testSmallPackets":
			return new String[] { "-sm", "pass" };
		case "testInactiveClientPage":
			return new String[] { "-inactive", "10.20.0.0/24" };
		case "testHotSpot":
			return new String[] { "-hs", "web" };
		default:
			return new String[0];
		}
	}

	@Override
	protected void beforeGateway() throws Exception
	{
		// The extra int0 address puts the -nf network on the interface, and the appended table 150
		// lets the rule checked later use the table name extra.
		if (getName().equals("testTcMacFilterAtStart"))
			Lab.exec("gw", "ip", "addr", "add", "10.21.0.1/24", "dev", "int0");
		if (getName().equals("testPolicyRouting"))
			Files.writeString(new File("/etc/netns/pp-gw/iproute2/rt_tables").toPath(), "150\textra\n", java.nio.file.StandardOpenOption.APPEND);
	}

	private void staticLease() throws Exception
	{
		// Blocks until the server logs a LeaseUpdateRequest, so callers act only after the gateway
		// has taken the lease.
		Lab.sendExample(server, "static-lease.xml");
		server.received("LeaseUpdateRequest", 30);
	}

	private static boolean reachable() throws Exception
	{
		// One ping with a one-second wait; exit status 0 means a reply came back, so a dropping
		// filter shows as false.
		Process ping = new ProcessBuilder(Lab.LAB.getPath(), "exec", "client", "ping", "-c", "1", "-W", "1", "10.20.0.1").start();
		return ping.waitFor() == 0;
	}

	private static String curl(String... args) throws Exception
	{
		String[] full = new String[args.length + 4];
		full[0] = "curl";
		full[1] = "-s";
		full[2] = "--max-time";
		full[3] = "10";
		System.arraycopy(args, 0, full, 4, args.length);
		return Lab.exec("client", full);
	}

	public void testTcMacFilterAtStart() throws Exception
	{
		// ffff: is the ingress qdisc, so these are int0's ingress filters before any lease exists.
		List<String> filters = Lab.filters("int0", "ffff:");
		assertTrue(Lab.dropped("10.20.0.10") && Lab.dropped("10.20.0.1") && Lab.dropped("10.20.0.254"));
		// The client network must have exactly one filter that links on to another table, and the
		// second network none; that network instead has exactly two pref 5 filters policed at
		// 100mbit.
		String network = "match 0a140000/ffffff00 at 12";
		assertEquals(1, filters.stream().filter(f -> f.contains(network) && f.contains(" link ")).count());
		assertEquals(0, filters.stream().filter(f -> f.contains("0a150000/ffffff00") && f.contains(" link ")).count());
		assertEquals(2, filters.stream().filter(f -> f.contains(" pref 5 ") && f.contains("0a150000/ffffff00") && f.contains("rate 100mbit")).count());
		// The pref 6 filter matches every source address and drops, so anything not admitted
		// earlier stops here.
		assertTrue(filters.stream().anyMatch(f -> f.contains(" pref 6 ") && f.contains("match 00000000/00000000 at 12") && f.contains("mtu 1 action drop")));

		staticLease();
		Lab.eventually("lease admitted", 30, () -> Lab.admitted(IP, MAC));
		Lab.sendExample(server, "lease-stop.xml");
		Lab.eventually("drop restored", 30, () -> Lab.dropped(IP));
	}

	public void testIpsetMacFilter() throws Exception
	{
		String sets = Lab.exec("gw", "ipset", "list", "-n");
		assertTrue(sets, sets.contains("powerpro_0"));
		String rules = Lab.exec("gw", "iptables", "-t", "raw", "-S", "MAC-FILTER");
		assertTrue(rules, rules.contains("-A MAC-FILTER -i int0 -m set --match-set powerpro_0 src,src -j ACCEPT"));
		assertTrue(rules, rules.contains("-A MAC-FILTER -i int0 -j DROP"));
		assertFalse(reachable());

		staticLease();
		// ipset lists entries as IP,MAC, so this text appears only once the lease pair is in the
		// set.
		Lab.eventually("lease in the set", 30, () -> Lab.exec("gw", "ipset", "list", "powerpro_0").contains(IP + "," + MAC));
		assertTrue(reachable());

		// Same IP with another MAC must lose reachability, which shows the set matches on both
		// address and MAC.
		Lab.exec("client", "ip", "link", "set", "eth0", "address", "02:00:00:00:00:99");
		assertFalse(reachable());
		Lab.exec("client", "ip", "link", "set", "eth0", "address", MAC);
		assertTrue(reachable());

		Lab.sendExample(server, "lease-stop.xml");
		// Only the "IP," prefix is checked, so an entry for this address with any MAC still counts
		// as present.
		Lab.eventually("lease out of the set", 30, () -> !Lab.exec("gw", "ipset", "list", "powerpro_0").contains(IP + ","));
		assertFalse(reachable());
	}

	public void testShapingByFlows() throws Exception
	{
		// Two flows at start: bounded 100mbit and 20mbit classes on ifb0, route filters both ways
		// between realms 1 and 2, int0 and ext0 redirected into ifb0, and one powerpro route per
		// realm.
		String classes = Lab.tc("c", "s", "dev", "ifb0");
		assertTrue(classes, classes.contains("rate 100mbit (bounded)") && classes.contains("rate 20mbit (bounded)"));
		String routeFilters = String.join("\n", Lab.filters("ifb0", "1:"));
		assertTrue(routeFilters, routeFilters.contains("to 2 from 1") && routeFilters.contains("to 1 from 2"));
		assertTrue(String.join("\n", Lab.filters("int0", "2:")).contains("mirred (Egress Redirect to device ifb0)"));
		assertTrue(String.join("\n", Lab.filters("ext0", "4:")).contains("mirred (Egress Redirect to device ifb0)"));
		String routes = Lab.exec("gw", "ip", "route", "show", "table", "all");
		assertTrue(routes, routes.contains("10.60.0.0/16 via 10.30.0.2 dev ext0 table powerpro realm 2"));
		assertTrue(routes, routes.contains("10.20.0.0/24 dev int0 table powerpro scope link realm 1"));
		File flows = new File("/tmp/powerpro-lab/db/flows");
		assertTrue(new File(flows, "flow_1").isFile() && new File(flows, "flow_2").isFile());

		staticLease();
		// A shaped lease has two entries, one per direction, with upper-limit curves of 2mbit and
		// 4mbit.
		Lab.eventually("lease shaped", 30, () -> Lab.shaping(IP).size() == 2);
		String leaseClasses = Lab.tc("c", "s", "dev", "ifb0");
		assertTrue(leaseClasses, leaseClasses.contains("ul m1 0bit d 0us m2 2mbit") && leaseClasses.contains("ul m1 0bit d 0us m2 4mbit"));

		String onlyLan = Files.readString(new File(Lab.REQUESTS, "flows.xml").toPath());
		// Keeps the text from <object up to </java>, then cuts it before the second <void
		// method="add"> and appends closing tags, so only the first flow is sent. This depends on
		// the exact tag spelling in flows.xml.
		onlyLan = onlyLan.substring(onlyLan.indexOf("<object"), onlyLan.lastIndexOf("</java>"));
		onlyLan = onlyLan.substring(0, onlyLan.indexOf("<void method=\"add\">", onlyLan.indexOf("<void method=\"add\">") + 1)) + "</void></object>";
		Lab.send(server, onlyLan);
		Lab.eventually("internet flow removed", 30, () -> !Lab.exec("gw", "ip", "route", "show", "table", "all").contains("10.60.0.0/16"));
		assertFalse(Lab.tc("c", "s", "dev", "ifb0").contains("rate 20mbit"));
		assertFalse(new File(flows, "flow_2").exists());

		// The restart must rebuild flow 1 and keep the removed flow away; the wait here is 60
		// rather than 30.
		gateway.stop();
		startGateway();
		Lab.eventually("flows back after a restart", 60, () -> Lab.tc("c", "s", "dev", "ifb0").contains("rate 100mbit (bounded)"));
		assertFalse(Lab.tc("c", "s", "dev", "ifb0").contains("rate 20mbit"));
		assertTrue(Lab.exec("gw", "ip", "route", "show", "table", "all").contains("10.20.0.0/24 dev int0 table powerpro scope link realm 1"));
	}

	public void testPolicyRouting() throws Exception
	{
		// Inside gw the powerpro table is 101 and has rules alongside 102 and extra.
		String tables = Lab.exec("gw", "cat", "/etc/iproute2/rt_tables");
		assertTrue(tables, tables.contains("101 powerpro"));
		String rules = Lab.exec("gw", "ip", "rule");
		assertTrue(rules, rules.contains("from all lookup powerpro"));
		assertTrue(rules, rules.contains("from all lookup 102"));
		assertTrue(rules, rules.contains("from all lookup extra"));
		// This reads the test JVM's own file, not the gw host's, and expects no powerpro entry
		// there.
		assertFalse(Files.readString(new File("/etc/iproute2/rt_tables").toPath()).contains("powerpro"));

		// A flow without networks takes the default route; another one in another realm moves it
		String flows = Files.readString(new File(Lab.REQUESTS, "flows.xml").toPath());
		// Cuts before the final "</void>\n </object>", so it depends on that newline and space.
		// Flows can then be appended ahead of the closing tags.
		flows = flows.substring(flows.indexOf("<object"), flows.lastIndexOf("</void>\n </object>"));
		Lab.send(server, flows + flowWithoutNetworks(3) + "</void></object>");
		Lab.eventually("default route in realm 3", 30, () -> Lab.exec("gw", "ip", "route", "show", "table", "all").contains("default via 10.30.0.2 dev ext0 table powerpro realm 3"));
		// Flow 3 is sent again, so the move to realm 4 cannot come from flow 3 disappearing.
		Lab.send(server, flows + flowWithoutNetworks(3) + flowWithoutNetworks(4) + "</void></object>");
		Lab.eventually("default route in realm 4", 30, () -> Lab.exec("gw", "ip", "route", "show", "table", "all").contains("default via 10.30.0.2 dev ext0 table powerpro realm 4"));
	}

	private static String flowWithoutNetworks(int id)
	{
		// Builds XMLEncoder text for one FlowDescriptor add with 10mbit both ways and no networks.
		// The id fills flowId, realm and name, e.g. 3 gives flowId 3, realm 3 and "flow 3".
		return "<void method=\"add\"><object class=\"com.braritro.powerpro.lan.mserver.FlowDescriptor\"><void property=\"flowId\"><int>" + id + "</int></void>"
				+ "<void property=\"gatewayFlowSpeed\"><void property=\"download\"><string>10mbit</string></void><void property=\"upload\"><string>10mbit</string></void></void>"
				+ "<void property=\"name\"><string>flow " + id + "</string></void><void property=\"realm\"><int>" + id + "</int></void></object></void>";
	}

	public void testTrafficStatistics() throws Exception
	{
		// Deleting the old report means the read below can only see a report written in this run.
		new File("/tmp/lastStatsReport.txt").delete();
		staticLease();
		Lab.eventually("lease shaped", 30, () -> Lab.shaping(IP).size() == 2);
		// Download (16) gets 6000 bytes and upload (12) 700, and the next LanStatsResponse must
		// report those per direction.
		count(leaseClass(16), 6000);
		count(leaseClass(12), 700);
		String stats = server.received("LanStatsResponse", 200);
		assertTrue(stats, stats.contains("flowId=2"));
		assertEquals(List.of(6000L, 700L), List.of(leaseBytes(stats, 2), leaseBytes(stats, 1)));
		String report = Files.readString(new File("/tmp/lastStatsReport.txt").toPath());
		assertTrue(report, report.startsWith("Report: ") && report.contains("rowIdentifier: row-1001, MAC: " + MAC + ", counter: 6000"));
		// With only 1500 more bytes on download, the report shows 1500 and 0, so each response
		// carries the bytes since the previous one.
		count(leaseClass(16), 1500);
		stats = server.received("LanStatsResponse", 200);
		assertEquals(List.of(1500L, 0L), List.of(leaseBytes(stats, 2), leaseBytes(stats, 1)));

		// Flows sent again give the lease new classes, counted from zero under a new lease stamp
		Lab.sendExample(server, "flows.xml");
		// sent() returns -1 for a missing class, so this waits for an existing class whose counter
		// reads 0.
		Lab.eventually("lease shaped again", 30, () -> Lab.shaping(IP).size() == 2 && sent(leaseClass(16)) == 0);
		count(leaseClass(16), 500);
		stats = server.received("LanStatsResponse", 200);
		assertEquals(List.of(500L, 0L), List.of(leaseBytes(stats, 2), leaseBytes(stats, 1)));
	}

	/** The lease's shaping class that its address reaches as source (12, upload) or destination (16, download). */
	private static String leaseClass(int at) throws Exception
	{
		for (String entry : Lab.shaping(IP))
			if (entry.contains(Lab.ipKey(IP, at)))
				return entry.substring(entry.indexOf("flowid ") + 7).split("\\s")[0];
		throw new AssertionError("no class for " + IP + " at " + at);
	}

	/** The bytes that tc shows for a class of ifb0. */
	private static long sent(String classid) throws Exception
	{
		// Looks for a class line whose third word is the id and reads the second word of the
		// following line, e.g. "class hfsc 1:10 …" then "Sent 500 bytes …" gives 500. The bound i
		// + 1 keeps that next line in range.
		String[] lines = Lab.tc("-s", "c", "s", "dev", "ifb0").split("\n");
		for (int i = 0; i + 1 < lines.length; i++)
			if (lines[i].startsWith("class ") && lines[i].split(" ")[2].equals(classid))
				return Long.parseLong(lines[i + 1].trim().split(" ")[1]);
		return -1;
	}

	private static void count(String classid, long bytes) throws Exception
	{
		// The ifb0 class gets the given bytes with one packet, and the statistics asserts expect
		// them in the next report.
		Lab.tc("stand-in", "count", "dev", "ifb0", "classid", classid, "bytes", String.valueOf(bytes), "packets", "1");
	}

	/** The bytes that a LanStatsResponse reports for the lease's row in one direction (1 upload, 2 download). */
	private static long leaseBytes(String stats, int direction)
	{
		// Adds up every entry whose key has this direction, row-1001 and the client MAC, reading
		// the number after "}=". For example "…mac=M, flowId=2}=6000" gives 6000, and no match
		// gives 0.
		java.util.regex.Matcher row = java.util.regex.Pattern.compile("direction=" + direction + ", rowIdentifier=row-1001, mac=" + MAC + ", [^}]*\\}=(\\d+)").matcher(stats);
		long bytes = 0;
		while (row.find())
			bytes += Long.parseLong(row.group(1));
		return bytes;
	}

	public void testSmallPackets() throws Exception
	{
		String marks = Lab.exec("gw", "iptables", "-t", "mangle", "-S", "SMALL-PACKETS");
		// Packets of 0 to 150 bytes on either interface get mark 0xa.
		assertTrue(marks, marks.contains("-A SMALL-PACKETS -i int0 -m length --length 0:150 -j MARK --set-xmark 0xa/0xffffffff"));
		assertTrue(marks, marks.contains("-A SMALL-PACKETS -i ext0 -m length --length 0:150 -j MARK --set-xmark 0xa/0xffffffff"));
		// Under each root (int0 2:, ext0 4:), a pref 3 fw filter sends mark 0xa to a child class,
		// which must be a cbq class at 1024mbit.
		for (String[] root : new String[][] { { "int0", "2:" }, { "ext0", "4:" } })
		{
			String filters = String.join("\n", Lab.filters(root[0], root[1]));
			assertTrue(filters, filters.contains("pref 3 fw chain 0 handle 0xa classid " + root[1]));
			// 19 is the length of "handle 0xa classid ", so the class id starts right after it.
			String classid = filters.substring(filters.indexOf("handle 0xa classid ") + 19).split("\\s")[0];
			assertTrue(Lab.tc("c", "s", "dev", root[0]).contains("class cbq " + classid + " parent " + root[1] + " rate 1024mbit"));
		}
	}

	public void testArpPing() throws Exception
	{
		staticLease();
		// Template with two holes, %d for leaseId and %s for pingState, and count and timeout set
		// to 0.
		String ping = "<object class=\"com.braritro.powerpro.lan.mserver.ArpPingPacket\"><void property=\"leaseId\"><int>%d</int></void>"
				+ "<void property=\"pingCount\"><int>0</int></void><void property=\"timeout\"><int>0</int></void>"
				+ "<void property=\"pingState\"><boolean>%s</boolean></void></object>";
		Lab.send(server, String.format(ping, 1001, "true"));
		String reply = server.await(line -> line.startsWith("<<< ArpPingResponse") && line.contains("reply from " + IP), 30);
		// The MAC is compared case-insensitively because the reply may print it in either case.
		assertTrue(reply, reply.toLowerCase().contains(MAC.toLowerCase()) && reply.contains("leaseId=1001"));
		Lab.send(server, String.format(ping, 1001, "true"));
		server.await(line -> line.startsWith("<<< ArpPingResponse"), 30);
		// After a second start for the same lease, exactly one arping process must be running.
		assertEquals("1", Lab.exec("gw", "pgrep", "-c", "-x", "arping").trim());
		Lab.send(server, String.format(ping, 1001, "false"));
		// pgrep exits non-zero once no arping process is left.
		Lab.eventually("arping stopped", 30, () -> new ProcessBuilder(Lab.LAB.getPath(), "exec", "gw", "pgrep", "-x", "arping").start().waitFor() != 0);

		Lab.send(server, String.format(ping, 4242, "true"));
		String unknown = server.await(line -> line.startsWith("<<< ArpPingResponse") && line.contains("leaseId=4242"), 30);
		// A lease the gateway does not hold gets a reply naming the gateway instead of a ping.
		assertTrue(unknown, unknown.contains("No active lease on gateway lab-gateway"));
	}

	public void testInactiveClientPage() throws Exception
	{
		assertTrue(Lab.exec("gw", "ipset", "list", "inactive").contains("10.20.0.0/24"));
		String nat = Lab.exec("gw", "iptables", "-t", "nat", "-S");
		// Port 80 traffic from the inactive set goes to 9080, is masqueraded on the way out, and
		// DNS from it is accepted.
		assertTrue(nat, nat.contains("-A INACTIVE -i int0 -p tcp -m tcp --dport 80 -m set --match-set inactive src -j REDIRECT --to-ports 9080"));
		assertTrue(nat, nat.contains("-A INACTIVE-POST -m set --match-set inactive src -j MASQUERADE"));
		String forward = Lab.exec("gw", "iptables", "-S", "INACTIVE-FORWARD");
		assertTrue(forward, forward.contains("-A INACTIVE-FORWARD -i int0 -p udp -m udp --dport 53 -m set --match-set inactive src -j ACCEPT"));

		String redirect = curl("-o", "/dev/null", "-w", "%{http_code} %{redirect_url}", "http://10.30.0.2/some/page");
		// -w prints the status and redirect target, and the original URL must come back unencoded
		// in the url parameter.
		assertEquals("302 http://10.20.0.1:9080/extend?url=http://10.30.0.2/some/page", redirect.trim());
		String page = curl("http://10.20.0.1:9080/extend?url=http://10.30.0.2/some/page");
		assertTrue(page, page.contains("Your internet service is inactive"));
	}

	public void testHotSpot() throws Exception
	{
		String page = curl("http://10.20.0.1:9080/login/");
		assertTrue(page, page.contains("Hot-spot login"));
		// A client outside the networks the hot-spot checks is not redirected; its listener is asked.
		new ProcessBuilder(Lab.LAB.getPath(), "exec", "client", "curl", "-s", "--max-time", "3", "http://10.20.0.1:9080/elsewhere").start().waitFor();
		// The curl result is ignored; the test passes only if the gateway prints a line that is
		// exactly the client IP within 10.
		gateway.await(line -> line.equals(IP), 10);
	}
}
