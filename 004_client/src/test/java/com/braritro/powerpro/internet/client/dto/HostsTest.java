/*
 * Checks the internet client's host, device and provisioning-server DTOs by building them by hand
 * and asserting on the results. setUp installs a MapLoader before every test so that DTOs holding
 * only an id, such as a server service holding a record id, resolve through entries the test puts
 * into it. The tests cover MAC normalising and DHCP options on an IPHostDto, how an
 * IPNetworkDeviceDto picks its active row and shares hosts between rows, the server's service
 * flags and owned lists, and when a config-file device can name its file.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.MapLoader;
import com.braritro.framework.client.TimeInterval;
import com.braritro.powerpro.internet.client.InetHostType;
import com.braritro.powerpro.internet.client.InvalidMacAddress;
import com.braritro.powerpro.network.client.dto.NetDeviceRowsDto;

import junit.framework.TestCase;

public class HostsTest extends TestCase
{
	@Override
	protected void setUp()
	{
		MapLoader.install();
	}

	public void testHostKeepsItsDhcpOptions() throws Exception
	{
		IPHostDto host = new IPHostDto();
		// Each group is zero-padded to two digits and upper-cased, so 0:1a:2B:3c:4D:5e becomes
		// 00:1A:2B:3C:4D:5E; blank input gives an empty string and null stays null.
		host.setMac("0:1a:2B:3c:4D:5e");
		assertEquals("00:1A:2B:3C:4D:5E", host.getMac());
		host.setMac("   ");
		assertEquals("", host.getMac());
		host.setMac(null);
		assertNull(host.getMac());
		// The short "00:1a" is accepted and padded with zero groups, so the exception must come
		// from the second call; the catch checks that the rejected value left the padded MAC in
		// place.
		try
		{
			host.setMac("00:1a");
			host.setMac("zz:1a:2b:3c:4d:5e");
			fail();
		}
		catch (InvalidMacAddress ex)
		{
			assertEquals("00:1A:00:00:00:00", host.getMac());
		}

		// A value set with setOptionValue carries no device, while addDhcpOption records one, here
		// 12 for next-server.
		host.setOptionValue("filename", "\"boot.cfg\"");
		host.addDhcpOption("next-server", "10.0.0.1", 12);
		assertEquals("\"boot.cfg\"", host.getOptionValue("filename"));
		assertEquals(Integer.valueOf(12), host.getOptionDevice("next-server"));
		assertNull(host.getOptionDevice("filename"));
		assertTrue(host.getDhcpOptions().get(0).isOwned());

		// Adding under a name already present replaces its value and device instead of adding an
		// entry, so the list stays at two.
		host.addDhcpOption("filename", "\"other.cfg\"", 3);
		assertEquals("\"other.cfg\"", host.getOptionValue("filename"));
		assertEquals(Integer.valueOf(3), host.getOptionDevice("filename"));
		assertEquals(2, host.getDhcpOptions().size());

		host.removeOption("filename");
		assertNull(host.getOptionValue("filename"));
		assertEquals(1, host.getDhcpOptions().size());

		// toString depends on the host type: a pseudo-dynamic host shows MAC/hostname, a static
		// one IP/MAC.
		host.setIp("10.1.2.3");
		host.setHostname("pc1");
		host.setHostType(InetHostType.PSEUDO_DYNAMIC_HOST);
		assertEquals("00:1A:00:00:00:00/pc1", host.toString());
		host.setHostType(InetHostType.STATIC_HOST);
		assertEquals("10.1.2.3/00:1A:00:00:00:00", host.toString());
		// With a blank hostname getAddress falls back to the IP.
		host.setHostname(" ");
		assertEquals("10.1.2.3", host.getAddress());
	}

	/**
	 * Bounds are read as start, end pairs, so their count must be even; passing none leaves the
	 * row without intervals.
	 */
	private static NetDeviceRowsDto row(String id, long service, boolean extension, boolean valid, long... bounds)
	{
		NetDeviceRowsDto row = new NetDeviceRowsDto();
		row.setRowIdentifier(id);
		row.setServiceId(service);
		row.setExtension(extension);
		row.setValid(valid);
		for (int i = 0; i < bounds.length; i += 2)
			row.getIntervals().add(new TimeInterval(bounds[i], bounds[i + 1]));
		return row;
	}

	public void testActiveConfigurationFollowsTheRows() throws Exception
	{
		long now = System.currentTimeMillis();
		long hour = 3600000;
		IPNetworkDeviceDto device = new IPNetworkDeviceDto();
		device.setId(40);
		// current spans from one hour before now to one hour after, future the hour after that;
		// both are invalid, while extension is a valid extension row with no intervals.
		NetDeviceRowsDto current = row("current", 1, false, false, now - hour, now + hour);
		NetDeviceRowsDto future = row("future", 2, false, false, now + hour, now + 2 * hour);
		NetDeviceRowsDto extension = row("extension", 3, true, true);
		device.getDeviceRowsList().add(current);
		device.getDeviceRowsList().add(extension);
		device.getDeviceRowsList().add(future);

		IPHostDto currentHost = new IPHostDto();
		currentHost.setIp("10.0.0.5");
		IPHostDto futureHost = new IPHostDto();
		futureHost.setIp("10.0.0.6");
		device.addIPHost(current, currentHost);
		device.addIPHost(future, futureHost);
		// After addIPHost the host carries the device's id 40 and is pseudo-dynamic.
		assertEquals(Integer.valueOf(40), currentHost.getDeviceId());
		assertEquals(InetHostType.PSEUDO_DYNAMIC_HOST, currentHost.getHostType());

		// No host is selected until selectActiveConfiguration runs.
		assertNull(device.getIpHost());
		// With current, extension and future all listed, the test expects the future row to be
		// chosen and getDeviceParameters to give its host.
		device.selectActiveConfiguration();
		assertSame(future, device.getSelectedConfiguration());
		assertSame(futureHost, device.getDeviceParameters());

		// Taking future out of the list directly leaves current as the choice.
		device.getDeviceRowsList().remove(future);
		device.selectActiveConfiguration();
		assertSame(current, device.getSelectedConfiguration());
		assertSame(currentHost, device.getIpHost());

		// With a valid plain row named "valid" at the head, that row is chosen; no host was added
		// for it, so getIpHost is null.
		current.setValid(true);
		device.getDeviceRowsList().add(0, row("valid", 5, false, true));
		device.selectActiveConfiguration();
		assertEquals("valid", device.getSelectedConfiguration().getRowIdentifier());
		assertNull(device.getIpHost());

		// A host that two rows share stays in the device until the last of them goes
		NetDeviceRowsDto second = row("second", 1, false, false);
		NetDeviceRowsDto third = row("third", 1, false, false);
		IPHostDto shared = new IPHostDto();
		shared.setId(7);
		IPHostDto equalHost = new IPHostDto();
		equalHost.setId(7);
		device.addIPHost(second, shared);
		// equalHost has the same id as shared, so the device keeps the instance it already holds
		// and hands it back for third.
		device.addIPHost(third, equalHost);
		assertSame(shared, device.getIPHost(third));
		// Dropping third leaves shared bound to the device and owned, because second still uses
		// it; dropping second as well clears its device id.
		device.replaceIPHost(third, equalHost);
		device.removeIPHost(third);
		assertEquals(Integer.valueOf(40), shared.getDeviceId());
		assertTrue(shared.isOwned());
		device.removeIPHost(second);
		assertNull(shared.getDeviceId());

		// Removing current's host clears both its device id and its ownership.
		device.removeIPHost(current);
		assertNull(currentHost.getDeviceId());
		assertFalse(currentHost.isOwned());
		// The host left is futureHost, whose row was taken out of the list directly rather than
		// through removeIPHost.
		assertEquals(1, device.getIPHostsCopy().size());
	}

	public void testProvisioningServerAndItsLists() throws Exception
	{
		InetProvisioningServerDTO server = new InetProvisioningServerDTO();
		assertTrue(server.isDHCP() && server.isTFTP() && server.isTimeServer());
		// A new server offers all three services; setSupportedServices takes a bit mask, and null
		// clears every flag.
		server.setSupportedServices(InetProvisioningServerDTO.DHCP | InetProvisioningServerDTO.TIME_SERVER);
		assertFalse(server.isTFTP());
		server.setSupportedServices(null);
		assertFalse(server.isDHCP());

		// After resetModified, adding a forward zone alone marks the server modified and makes the
		// zone owned.
		server.resetModified();
		InetDDNSForwardZoneDTO zone = new InetDDNSForwardZoneDTO();
		server.getDdnsForwardZones().add(zone);
		assertTrue(server.isModified());
		assertTrue(zone.isOwned());
		server.getDhcpOptions().add(new InetDHCPOptionDTO());
		assertEquals(1, server.getDhcpOptions().size());

		NetServiceRegisterDTO tftp = new NetServiceRegisterDTO();
		tftp.setId(69);
		tftp.setName(InetProvisioningServerDTO.TFTP_NAME);
		// Registering the record under id 69 lets the service, which holds only that id, find its
		// name through the loader; the lookup matches "tftp" but not "TFTP".
		MapLoader.install().put(NetServiceRegisterDTO.class, 69, tftp);
		InetServerServicesDTO service = new InetServerServicesDTO();
		service.setNetServiceId(69);
		server.getServices().add(service);
		assertTrue(service.isOwned());
		assertEquals(1, server.findServicesByName("tftp").size());
		assertTrue(server.findServicesByName("TFTP").isEmpty());

		// Records of one protocol and port are one service, in hash sets too
		NetServiceRegisterDTO other = new NetServiceRegisterDTO();
		// other has a different id, 70, but the same protocol 17 and port 69, so the set already
		// holding tftp refuses it.
		other.setId(70);
		other.setPort(69);
		other.setProtocol(17);
		tftp.setProtocol(17);
		tftp.setPort(69);
		assertFalse(new java.util.HashSet<NetServiceRegisterDTO>(java.util.Arrays.asList(tftp)).add(other));
	}

	public void testConfigFileNameOfAPseudoStaticHostWaitsForItsIp() throws Exception
	{
		final IPHostDto host = new IPHostDto();
		host.setMac("00:1a:2b:3c:4d:5e");
		ConfigFileDeviceDto device = new ConfigFileDeviceDto()
		{
			// The anonymous device disallows dynamic hosts and supplies host as the host its
			// config file is named from.
			@Override
			protected boolean allowDynamiHosts()
			{
				return false;
			}

			@Override
			protected IPHostDto getIpHostForConfigFile()
			{
				return host;
			}
		};
		device.setHostType(InetHostType.PSEUDO_STATIC_HOST);
		// A pseudo-static host with no IP yields no file name; once the IP is set the name is
		// prefix, IP, a dot and suffix: cfg-10.1.2.3.xml.
		device.updateConfigFileOption("cfg-", "xml");
		assertNull(device.getConfigFileName());
		host.setIp("10.1.2.3");
		device.updateConfigFileOption("cfg-", "xml");
		assertEquals("cfg-10.1.2.3.xml", device.getConfigFileName());
	}
}
