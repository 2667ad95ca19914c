/*
 * Builds a MAC filter for internal interfaces from ipsets and a raw-table iptables chain named
 * MAC-FILTER, then keeps it in step with lease events. When the filter type is "ipset", start()
 * first clears the chain and every set whose listed name contains "powerpro_". For each interface
 * it then adds an accept rule for no-filter networks, one ip,mac bitmap set with an accept rule
 * per interface network, and a final DROP. Sets are named "powerpro_" plus a counter, and
 * networkSetsMap lets later lease calls find a network's set. Afterwards, activated adds lease
 * entries to those sets and released deletes them, under one shared lock.
 */
package com.braritro.powerpro.gateway.iptables;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseEventListener;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.internet.client.InvalidMacAddress;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.iptables.IPSetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class IPSetMacFilter extends IPSetBase implements LeaseEventListener {
	private static final String POWERPRO_ = "powerpro_";
	private static final Logger LOGGER = Logger.getLogger(IPSetMacFilter.class.getName());

	/**
	 * Standalone setup run for interface eth1: fields are assigned directly and leaseManager stays
	 * unset, so only the clearing and the per-interface rules run, with no lease handling.
	 */
	public static void main(String[] args) {
		final IPSetMacFilter ipSetMacFilter = new IPSetMacFilter();

		ipSetMacFilter.runtime = new LinuxRuntime();
		ipSetMacFilter.interfaces = new Interfaces();
		ipSetMacFilter.properties = new ServerProperties();

		try {
			ipSetMacFilter.clearIPTablesAndSets();
			ipSetMacFilter.addInternalInterface("eth1");
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	@Inject
	private ServerProperties properties;

	@Inject
	private Interfaces interfaces;

	@Inject
	private LeaseManager leaseManager;

	@PostConstruct
	public void start() throws IOException, BatchException, InvalidIPFormatException {
		// Any filter type other than exactly "ipset" leaves iptables and ipset untouched and
		// registers no listener.
		if (!properties.getMacFilterType().equals("ipset")) {
			return;
		}

		clearIPTablesAndSets();

		for (final String intfName : properties.getInternalInterfaces()) {
			addInternalInterface(intfName);
		}

		// Registration comes last, so lease events arrive only after the interface sets and rules
		// exist.
		leaseManager.addListener(this);
	}

	private void clearIPTablesAndSets() throws IOException {
		// The chain is flushed before any set is destroyed because ipset refuses to destroy a set
		// that an iptables rule still references.
		executeIpTables("-t raw -F MAC-FILTER");

		final ArrayList<String> existingIpSets = executeIpSet("l");
		for (String ipSetName : existingIpSets) {
			if (ipSetName.contains(POWERPRO_)) {
				// Cuts any text before the prefix off the listed line, so a line like "Name:
				// powerpro_3" yields the set name "powerpro_3".
				ipSetName = ipSetName.substring(ipSetName.indexOf(POWERPRO_));
				try {
					executeIpSet("f " + ipSetName);
					// Each set is flushed, then destroyed; a failure logs the set name and
					// rethrows, which leaves the remaining sets in place.
					executeIpSet("dest " + ipSetName);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, String.format("%1$s", ipSetName));
					throw e;
				}
			}
		}
	}

	/**
	 * Counter behind every set name; it only grows and is never reset, so each set this instance
	 * creates gets a new index.
	 */
	private int ipsetIdx = 0;

	/**
	 * Maps each network to the counter value of its set; addLease and removeLease rebuild the name
	 * "powerpro_" + index from it.
	 */
	private HashMap<IPNetwork, Integer> networkSetsMap = new HashMap<IPNetwork, Integer>();

	private void addInternalInterface(final String intfName) throws IOException {
		final ArrayList<IPNetwork> networks = interfaces.getInterfaceNetworks(intfName);

		// Every interface gets its own hash:net copy of the no-filter networks, matched on source
		// address ahead of the MAC rules.
		final ArrayList<IPNetwork> noFilterNetworks = new ArrayList<IPNetwork>(properties.getNoFilterNetworks());
		if (!noFilterNetworks.isEmpty()) {
			final String setName = String.format(POWERPRO_ + "%1$d", ipsetIdx++);
			executeIpSet(String.format("n %1$s hash:net", setName));

			for (final IPNetwork network : noFilterNetworks) {
				// Networks with a /32 mask are skipped, so single hosts never enter this set; if
				// all are /32, the set and its accept rule are still created, empty.
				if (network.getMaskBits() == 32) {
					continue;
				}
				executeIpSet(
						String.format("a %1$s %2$s/%3$d", setName, IPUtils.ipLongToString(network.getBegin()), network.getMaskBits()));
			}

			executeIpTables(String.format("-A MAC-FILTER -t raw -m set --match-set %1$s src -i %2$s -j ACCEPT", setName, intfName));
		}

		for (final IPNetwork network : networks) {
			addNetworkFilter(intfName, network, true);
		}

		// Appended after all accept rules, so traffic on this interface that matched none of them
		// is dropped.
		executeIpTables(String.format("-A MAC-FILTER -t raw -i %1$s -j DROP", intfName));
	}

	public void addNetworkFilter(final String intfName, final IPNetwork network, final boolean includeMac) throws IOException {
		// Post-increment: with ipsetIdx at 4 the set is powerpro_4 and the counter becomes 5, so
		// the map entry below stores ipsetIdx - 1, which is 4.
		final String setName = String.format(POWERPRO_ + "%1$d", ipsetIdx++);

		if (includeMac) {
			runBatchCommand(String.format("n %1$s bitmap:ip,mac range %2$s/%3$d", setName, IPUtils.ipLongToString(network.getBegin()),
					network.getMaskBits()));
		} else {
			runBatchCommand(String.format("n %1$s bitmap:ip range %2$s/%3$d", setName, IPUtils.ipLongToString(network.getBegin()),
					network.getMaskBits()));
		}
		// A network already in the map gets the new index, and its older set is left behind.
		networkSetsMap.put(network, ipsetIdx - 1);

		// MAC sets match source IP and source MAC (src,src) and are appended; IP-only sets are
		// inserted at position 1, so they sit ahead of the interface's DROP even when created
		// after setup.
		if (includeMac) {
			runIptablesBatch(String.format("-A MAC-FILTER -t raw -m set --match-set %1$s src,src -i %2$s -j ACCEPT", setName, intfName));
		} else {
			runIptablesBatch(String.format("-I MAC-FILTER 1 -t raw -m set --match-set %1$s src -i %2$s -j ACCEPT", setName, intfName));
		}
	}

	/**
	 * Both maps hold only leases without a parent lease id; leaseByMacMap also serves as the lock
	 * for both maps and for the ipset updates in activated and released.
	 */
	private HashMap<String, Lease> leaseByMacMap = new HashMap<String, Lease>();

	private HashMap<String, Lease> leaseByIp = new HashMap<String, Lease>();

	@Override
	public void activated(final Lease lease) {
		Lease activeLease = null;

		synchronized (leaseByMacMap) {
			// Dynamic lease, we check if mac or ip has other leases.
			if (lease.getParentLeaseId() == null) {
				if (leaseByMacMap.containsKey(lease.getMac())) {
					activeLease = leaseByMacMap.get(lease.getMac());
					if (activeLease.getIp().equals(lease.getIp())) {
						return;
					}
				} else if (leaseByIp.containsKey(lease.getIp())) {
					activeLease = leaseByIp.get(lease.getIp());
					if (activeLease.getMac().equals(lease.getMac())) {
						return;
					}
				}
			}

			try {
				if (activeLease != null) {
					removeLease(activeLease);
				}

				// Leases with a parent id skip the checks above and are always added. The maps are
				// updated only if addLease returned without an exception; every failure is logged
				// and swallowed.
				addLease(lease);

				if (lease.getParentLeaseId() == null) {
					leaseByMacMap.put(lease.getMac(), lease);
					leaseByIp.put(lease.getIp(), lease);
				}
			} catch (final InvalidIPFormatException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (final IOException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (final InvalidMacAddress e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (final BatchException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			}
		}
	}

	private void removeLease(final Lease lease) throws InvalidIPFormatException, IOException, BatchException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(String.format("Remove lease for mac %1$s and ip %2$s from MAC filter", lease.getMac(), lease.getIp()));
		}

		// A lease with no network known to the lease manager is ignored, as is one whose network
		// has no set yet.
		final IPNetwork network = leaseManager.getLeaseNetwork(lease, interfaces);
		if (network == null) {
			return;
		}

		final Integer ipSet = networkSetsMap.get(network);
		try {
			if (ipSet != null) {
				// Mirrors addLease: dynamic leases are stored as ip,mac and child leases as ip
				// alone, so the delete must use the same form.
				if (lease.getParentLeaseId() == null) {
					executeIpSet(String.format("d " + POWERPRO_ + "%1$d %2$s,%3$s", ipSet, lease.getIp(), lease.getMac()));
				} else {
					executeIpSet(String.format("d " + POWERPRO_ + "%1$d %2$s", ipSet, lease.getIp()));
				}
			}
		} catch (final IOException ex) {
			// The delete failed; only rethrow if ipset still lists the lease.
			final ArrayList<String> stateResult = state(lease);
			// state() also returns an empty list when its own listing fails, so in that case the
			// delete error is swallowed too.
			if (!stateResult.isEmpty()) {
				throw ex;
			}
		}
	}

	private void addLease(final Lease lease)
			throws InvalidIPFormatException, IOException, InvalidMacAddress, BatchException {
		if (LOGGER.isLoggable(Level.FINE)) {
			final String str = String.format("Activate lease for mac %1$s and ip %2$s from MAC filter", lease.getMac(),
					lease.getIp());
			LOGGER.fine(str);
		}

		final IPNetwork network = leaseManager.getLeaseNetwork(lease, interfaces);
		if (network == null) {
			return;
		}

		final String intfName = leaseManager.getLeaseInterface(lease, interfaces);

		Integer ipSet = null;
		// If the network has no set, an IP-only one is created; addNetworkFilter records it in
		// networkSetsMap, so the next pass finds the index and the loop ends unless creation
		// throws.
		while (ipSet == null) {
			ipSet = networkSetsMap.get(network);
			if (ipSet == null) {
				addNetworkFilter(intfName, network, false);
			}
		}

		if (lease.getParentLeaseId() == null) {
			runBatchCommand(String.format("a " + POWERPRO_ + "%1$d %2$s,%3$s", ipSet, lease.getIp(), lease.getMac()));
		} else {
			runBatchCommand(String.format("a " + POWERPRO_ + "%1$d %2$s", ipSet, lease.getIp()));
		}
	}

	@Override
	public void released(Lease lease) {
		try {
			synchronized (leaseByMacMap) {
				// Holds the same lock as activated, so adding and removing the same MAC or IP
				// never interleave; map entries are dropped only after the ipset delete succeeded.
				removeLease(lease);
				if (lease.getParentLeaseId() == null) {
					leaseByMacMap.remove(lease.getMac());
					leaseByIp.remove(lease.getIp());
				}
			}
		} catch (final InvalidIPFormatException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (BatchException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		}
	}

	@Override
	public void activated(ArrayList<Lease> leases) {
		try {
			// closeBatch runs in finally even if a lease fails; each single activated call already
			// logs its own checked exceptions, so this catch mainly sees failures to start or
			// close the batch.
			startBatch();
			try {
				for (final Lease lease : leases) {
					activated(lease);
				}
			} finally {
				closeBatch();
			}
		} catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	public ArrayList<String> state(Lease lease) {
		final ArrayList<String> response = new ArrayList<String>();

		try {
			final ArrayList<String> result = executeIpSet("list");
			for (final String txt : result) {
				if (txt.contains(lease.getMac()) || txt.contains(lease.getIp() + ",")) {
					if (response.isEmpty()) {
						response.add("IPSet filter");
					}
					if (!response.contains(txt)) {
						response.add(txt);
					}
				}
			}
			return response;
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "Error while executing ipset", e);
		}
		return response;
	}
}
