/*
 * Checks the SNMP, MIB and traffic DTOs against the MapLoader that setUp installs and keeps in
 * loader, so that ids held in one DTO resolve to objects the test put there. The first test covers
 * building a full OID, SNMP configs and MIB units. The second covers ordering traffic tiers,
 * account equality, and a traffic report that finds its device and service by id.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.MapLoader;
import com.braritro.framework.client.TimeInterval;
import com.braritro.powerpro.internet.client.TrafficReportEvent;
import com.braritro.powerpro.network.client.dto.NetworkDeviceTypeRegisterDTO;
import com.braritro.powerpro.servicebase.client.dto.BaseServiceDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

public class SnmpAndTrafficTest extends TestCase
{
	private MapLoader loader;

	@Override
	protected void setUp()
	{
		loader = MapLoader.install();
	}

	public void testSnmpValuesAndMibUnits() throws Exception
	{
		InetMibobjecttreeDTO ifInOctets = new InetMibobjecttreeDTO();
		ifInOctets.setOidstr("1.3.6.1.2.1.2.2.1.10");
		loader.put(InetMibobjecttreeDTO.class, 10, ifInOctets);

		SNMPValueDTO value = new SNMPValueDTO();
		value.setOidIndex("3");
		// With only the string set, the full OID is that string followed by the index; the string
		// already ends in a dot, giving 1.3.6.1.2.1.1.5.3.
		value.setMibObjectIdString("1.3.6.1.2.1.1.5.");
		assertEquals("1.3.6.1.2.1.1.5.3", value.getFullOID());
		// Once an id is set it takes precedence: id 10 resolves to ifInOctets, and a dot is added
		// between its OID and the index.
		value.setMibObjectId(10);
		assertEquals("1.3.6.1.2.1.2.2.1.10.3", value.getFullOID());
		value.setValue("1024");
		// toString is the index, a comma and a space, then the value.
		assertEquals("3, 1024", value.toString());

		InetSnmpConfigDTO config = new InetSnmpConfigDTO();
		config.setConfigName("public-v2");
		config.setSnmpVersion("2c");
		assertEquals("2c", config.getSNMPVersion());
		NetworkDeviceTypeRegisterDTO router = new NetworkDeviceTypeRegisterDTO();
		router.setId(2);
		config.getDevTypes().add(router);
		assertTrue(config.getDevTypes().containsId(2));
		assertTrue(config.getDefaultForTypes().isEmpty());

		SNMPNetworkDeviceDto device = new SNMPNetworkDeviceDto();
		// setSNMPConfig copies the config's id, here 8, so the id is set first.
		config.setId(8);
		device.setSNMPConfig(config);
		assertEquals(Integer.valueOf(8), device.getSnmpConfigId());
		assertSame(config, device.getSNMPConfig());
		device.setSNMPConfig(null);
		assertNull(device.getSNMPConfig());

		MibUnitDto unit = new MibUnitDto();
		unit.setName("IF-MIB");
		unit.setStatus(MibUnitDto.STATUS_PENDING);
		MibUnitDto missing = new MibUnitDto();
		missing.setId(3);
		// resetModified clears the flag first, so the assertion shows that adding to missingUnits
		// alone marks the unit modified.
		unit.resetModified();
		unit.getMissingUnits().add(missing);
		assertTrue(unit.isModified());
		unit.getMibUnitDeviceTypes().add(router);
		assertEquals("IF-MIB", unit.toString());
	}

	public void testTrafficTiersAccountsAndReports() throws Exception
	{
		BaseServiceDTO premium = new BaseServiceDTO();
		premium.setId(7);
		loader.put(BaseServiceDTO.class, 7, premium);

		TrafficServiceMetaDTO second = new TrafficServiceMetaDTO();
		second.setLevel(2);
		second.setMaxTraffic(2048L);
		second.setSwitchToServiceId(7);
		second.setServiceId(7);
		TrafficMetaDTO first = new TrafficMetaDTO();
		first.setLevel(1);
		// The tiers are listed out of order; sorting by level puts level 1 first.
		List<TrafficMetaDTO> tiers = new ArrayList<TrafficMetaDTO>(Arrays.asList(second, first));
		Collections.sort(tiers);
		assertSame(first, tiers.get(0));
		// switchToServiceId 7 resolves to premium through the loader; first has no id and gives
		// null.
		assertSame(premium, second.getSwitchToService());
		assertNull(first.getSwitchToService());

		TrafficRowAccountDTO account = new TrafficRowAccountDTO();
		account.setId(1L);
		account.setRowIdentifier("row-1");
		// A null interval is stored as one with null bounds rather than as null.
		account.setInterval(null);
		assertEquals(new TimeInterval((Long) null, null), account.getInterval());
		TrafficRowAccountDTO same = new TrafficRowAccountDTO();
		same.setId(1L);
		same.setRowIdentifier("row-1");
		same.setConsumedTraffic(99L);
		// The two accounts are equal with the same id and row identifier even though their
		// consumed traffic differs, but a differing period traffic makes them unequal.
		assertEquals(account, same);
		same.setPeriodTraffic(5);
		assertFalse(account.equals(same));

		IPNetworkDeviceDto device = new IPNetworkDeviceDto();
		device.setId(4);
		device.setName("switch-4");
		// Registered under the NetworkDeviceDto class, which is where the report looks up device
		// 4.
		loader.put(com.braritro.powerpro.network.client.dto.NetworkDeviceDto.class, 4, device);
		TrafficReportEvent report = new TrafficReportEvent();
		report.setDeviceId(4);
		report.setServiceId(7);
		report.setRowIdentifier("row-1");
		report.setTrafficInKB(1536);
		assertSame(device, report.getNetworkDevice());
		assertSame(premium, report.getService());
		assertEquals(1536, report.getTrafficInKB());
	}
}
