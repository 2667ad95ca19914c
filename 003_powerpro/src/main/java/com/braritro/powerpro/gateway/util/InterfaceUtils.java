/*
 * Lists the host's network interfaces and collects, per interface name, its non-IPv6 addresses,
 * logging each with its prefix length and broadcast address at fine log levels. scanInterfaces is
 * static and needs no instance.
 */
package com.braritro.powerpro.gateway.util;

import java.net.Inet6Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InterfaceUtils {
	private static final Logger LOGGER = Logger.getLogger(InterfaceUtils.class.getName());

	private static InterfaceUtils utils;

	/**
	 * Static method to obtain the shared instance of this class (lazily created
	 * singleton).
	 */
	public static InterfaceUtils getInstance() {
		if (utils == null) {
			utils = new InterfaceUtils();
		}
		return utils;
	}

	public static HashMap<String, ArrayList<InterfaceAddress>> scanInterfaces() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		HashMap<String, ArrayList<InterfaceAddress>> result = new HashMap<>();
		while (interfaces.hasMoreElements()) {
			NetworkInterface iface = interfaces.nextElement();
			LOGGER.log(Level.FINE, "Scanning interface: " + iface.getName());
			ArrayList<InterfaceAddress> addressList = new ArrayList<>();
			// The list is stored before it is filled, so an interface with only IPv6 addresses
			// still appears, mapped to an empty list.
			result.put(iface.getName(), addressList);
			List<InterfaceAddress> ifaceList = iface.getInterfaceAddresses();
			for (InterfaceAddress ifaceAddress : ifaceList) {
				// IPv6 addresses are dropped; only other families such as IPv4 are kept.
				if ((ifaceAddress.getAddress() instanceof Inet6Address)) {
					continue;
				}
				addressList.add(ifaceAddress);
				StringBuilder log = new StringBuilder(
						ifaceAddress.getAddress().getHostAddress() + "/" + ifaceAddress.getNetworkPrefixLength());
				if (ifaceAddress.getBroadcast() != null) {
					log.append(" " + ifaceAddress.getBroadcast().getHostAddress());
				}
				LOGGER.log(Level.FINER, log.toString());
			}
		}
		return result;
	}

	private InterfaceUtils() {
	}

}
