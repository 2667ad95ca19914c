/*
 * Maps IPv4 addresses to local interfaces. It scans the host's interfaces, cuts each interface
 * network into intervals of at most 256 addresses, and keeps the intervals sorted for binary
 * search. Alongside them it keeps maps from each interval to its interface name and to that
 * interface's own address. rescanInterfaces rebuilds everything; it runs at construction and when
 * checkInterface meets an unknown name. Construction ends the process if the scan fails.
 */
package com.braritro.powerpro.gateway.tc;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.util.InterfaceUtils;
import com.braritro.powerpro.iptables.IPNetwork;

import java.net.InterfaceAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Interfaces {

	private final static Logger LOGGER = Logger.getLogger(Interfaces.class.getName());

	private HashMap<String, ArrayList<IPNetwork>> networksMap = new HashMap<String, ArrayList<IPNetwork>>();
	private ArrayList<IPNetwork> intervalsList = new ArrayList<IPNetwork>();
	private HashMap<IPNetwork, String> netToInterfaceMap = new HashMap<IPNetwork, String>();
	private HashMap<IPNetwork, String> netToLocalIpMap = new HashMap<IPNetwork, String>();

	private HashMap<String, ArrayList<InterfaceAddress>> interfacesMap;

	public Interfaces() {
		try {
			rescanInterfaces();
		} catch (SocketException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			System.exit(-1);
		}
	}

	private void buildNetworksMap(HashMap<String, ArrayList<InterfaceAddress>> interfacesMap)
			throws SocketException {
		netToInterfaceMap.clear();
		intervalsList.clear();
		networksMap.clear();
		netToLocalIpMap.clear();
		for (String intf : interfacesMap.keySet()) {
			ArrayList<IPNetwork> networkIntervals = new ArrayList<IPNetwork>();
			ArrayList<InterfaceAddress> intAddressList = interfacesMap.get(intf);
			for (InterfaceAddress ifAdr : intAddressList) {
				// Any prefix longer than 31 bits is skipped, which drops single-host addresses.
				if (ifAdr.getNetworkPrefixLength() > 31) {
					continue;
				}

				String localIp = null;
				long start = -1;
				long end = -1;
				IPNetwork net = null;
				try {

					localIp = ifAdr.getAddress().getHostAddress();
					start = IPUtils.ipStringToLong(localIp);
					if (ifAdr.getBroadcast() == null) {
						end = start;
					} else {
						end = IPUtils.ipStringToLong(ifAdr.getBroadcast().getHostAddress());
					}

					long mask = (1 << (32 - ifAdr.getNetworkPrefixLength())) - 1;
					mask = mask ^ 0xFFFFFFFFL;

					start = start & mask;
					net = new IPNetwork(IPUtils.ipLongToString(start) + "/" + IPUtils.ipLongToString(mask));
					// Without a broadcast address the range ends at the interface's own address;
					// an end outside the network is clamped to the network's last address.
					if (!net.contains(end)) {
						end = net.getEnd();
					}
				} catch (InvalidIPFormatException e) {
				}
				// Split the network into intervals of at most 256 addresses
				ArrayList<IPNetwork> ipNetworkIntervals = new ArrayList<IPNetwork>();
				while (end - start > 255) {

					IPNetwork ipNetwork = new IPNetwork(start, start + 255);
					ipNetworkIntervals.add(ipNetwork);
					start += 256;
				}
				// When start equals end, no interval is added for that address.
				if (start != end) {
					ipNetworkIntervals.add(new IPNetwork(start, end));
				}

				for (IPNetwork longInterval : ipNetworkIntervals) {
					netToInterfaceMap.put(longInterval, intf);
					netToLocalIpMap.put(longInterval, localIp);
				}
				networkIntervals.addAll(ipNetworkIntervals);
			}
			intervalsList.addAll(networkIntervals);
			networksMap.put(intf, networkIntervals);
		}
		// Sorting is what lets getIPNetwork binary-search the list.
		Collections.sort(intervalsList);
	}

	public void checkInterface(String intfName) throws SocketException, TCException {
		if (System.getProperty("os.name").contains("Windows")) {
			return;
		}
		// An unknown name triggers one rescan before failing, so interfaces brought up after
		// startup are found.
		if (!interfacesMap.containsKey(intfName)) {
			rescanInterfaces();
			if (!interfacesMap.containsKey(intfName)) {
				throw new TCException(String.format("Invalid interface name %1$s", intfName));
			}
		}
	}

	public ArrayList<InterfaceAddress> getInterfaceAddresses(String intfName) {
		if (interfacesMap.containsKey(intfName)) {
			// Returns a copy, and an empty list for an unknown name.
			return new ArrayList<>(interfacesMap.get(intfName));
		}
		return new ArrayList<>();
	}

	public ArrayList<IPNetwork> getInterfaceNetworks(String intfName) {
		// Returns the stored list itself, or null for an unknown name.
		return networksMap.get(intfName);
	}

	public IPNetwork getIPNetwork(long ipl) {

		// The comparator reports a match when the interval contains the address and otherwise
		// orders by start, so a hit returns the interval holding the address and a miss returns
		// null.
		int idx = Collections.binarySearch(intervalsList, new IPNetwork(ipl, ipl),
				new Comparator<IPNetwork>() {
					@Override
					public int compare(IPNetwork o1, IPNetwork o2) {
						if (o1.contains(o2.getBegin())) {
							return 0;
						}

						return new Long(o1.getBegin()).compareTo(o2.getBegin());
					}
				});

		if (idx < 0) {
			return null;
		}
		return intervalsList.get(idx);
	}

	public String getNetworkInterface(IPNetwork network) {
		return netToInterfaceMap.get(network);
	}

	public String getLocalIp(IPNetwork network) {
		return netToLocalIpMap.get(network);
	}

	private void rescanInterfaces() throws SocketException {
		HashMap<String, ArrayList<InterfaceAddress>> tmpMap = InterfaceUtils.scanInterfaces();
		buildNetworksMap(tmpMap);
		// interfacesMap is replaced only after the derived maps are rebuilt, and not at all if
		// scanning throws.
		interfacesMap = tmpMap;
	}
}
