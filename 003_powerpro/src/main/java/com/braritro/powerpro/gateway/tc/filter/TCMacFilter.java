/*
 * Blocks traffic on internal interfaces with tc ingress u32 filters, so that a leased IP is let
 * through only for the MAC it was leased to. start builds, for each interface, an ingress queue,
 * per-network hash tables whose generated elements all drop, policed filters for configured
 * no-filter networks and a final drop-all filter. Only then does it register for lease events. An
 * activated lease replaces its IP's elements with one that polices traffic from the lease MAC and
 * one with the drop policy; a released lease puts back a single drop element. Lease events are
 * handled under the leaseByMacMap monitor, which guards both lease maps and the tc changes.
 */
package com.braritro.powerpro.gateway.tc.filter;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseEventListener;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCUtil;
import com.braritro.powerpro.gateway.tc.model.HashTableListener;
import com.braritro.powerpro.gateway.tc.model.TCDivisor;
import com.braritro.powerpro.gateway.tc.model.TCHashTable;
import com.braritro.powerpro.gateway.tc.model.TCHashTableElement;
import com.braritro.powerpro.gateway.tc.model.TCIngressQueue;
import com.braritro.powerpro.gateway.tc.model.TCQueue;
import com.braritro.powerpro.gateway.tc.model.TCU32Filter;
import com.braritro.powerpro.gateway.tc.model.TCU32Match;
import com.braritro.powerpro.gateway.tc.model.TrafficDirection;
import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.internet.client.InternetUtils;
import com.braritro.powerpro.internet.client.InvalidMacAddress;
import com.braritro.powerpro.iptables.IPNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class TCMacFilter
		extends TCUtil
		implements LeaseEventListener {

	private static final 
	Logger LOGGER = Logger.getLogger(TCMacFilter.class.getName());


	public static void main(String[] args) {
		try{
			TCMacFilter macFilter = new TCMacFilter();
			macFilter.addInternalInterface("valn5");
			macFilter.addInternalInterface("valn6");
			
			macFilter.addLease(new Lease("00:C0:26:79:3C:7C", "192.168.251.253", 0l,"", 0l, 0l, null));
			macFilter.addLease(new Lease("00:C0:26:79:3C:7D", "192.168.251.252", 0l,"", 0l, 0l, null));
			
			macFilter.removeLease(new Lease("", "192.168.251.252", 0l,"", 0l, 0l, null));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Inject
	private ServerProperties properties;

	@Inject
	private Interfaces interfaces;

	@Inject
	private LeaseManager leaseManager;

	/**
	 * Current top-level lease per MAC, and alongside it per IP. Leases with a parent id are never
	 * stored in either map.
	 */
	private HashMap<String,Lease> leaseByMacMap = new HashMap<String, Lease>();

	private HashMap<String,Lease> leaseByIp = new HashMap<String, Lease>();

	/**
	 * Divisor (per-network hash table) for each filtered network. addNetworkFilter fills it, and
	 * addLease and removeLease look up the table for a lease's network here.
	 */
	private HashMap<IPNetwork,TCDivisor> networkHashTables = new HashMap<IPNetwork, TCDivisor>();

	/**
	 * Ingress queue per interface name, needed when addLease has to build a network table on
	 * demand.
	 */
	private HashMap<String, TCIngressQueue> ingressQueueMap = new HashMap<String, TCIngressQueue>();

	public TCMacFilter() throws TCException, IOException {
	}

	@Override
	public void activated(Lease lease) {
		Lease activeLease = null;
		synchronized (leaseByMacMap){
			// Only leases without a parent are checked for a lease they replace; child leases go
			// straight to addLease and are never stored in the maps.
			if (lease.getParentLeaseId() == null){
				if (leaseByMacMap.containsKey(lease.getMac())){
					activeLease = leaseByMacMap.get(lease.getMac());
					if (activeLease.getIp().equals(lease.getIp())) return;
				}else if (leaseByIp.containsKey(lease.getIp())){
					// The IP is already held: the same MAC is a no-op, while another MAC means the
					// old holder's filters are taken away first.
					activeLease = leaseByIp.get(lease.getIp());
					if (activeLease.getMac().equals(lease.getMac())) return;
				}
			}
			// Any failure below is only logged and not rethrown, so when leases arrive as a list
			// one bad lease does not stop the rest.
			try{
				if (activeLease != null) {
					removeLease(activeLease);
					// The replaced lease leaves both maps, so neither its MAC nor its IP matches it
					// again
					leaseByMacMap.remove(activeLease.getMac(), activeLease);
					leaseByIp.remove(activeLease.getIp(), activeLease);
				}
	
				addLease(lease);
				
				if (lease.getParentLeaseId() == null){
					leaseByMacMap.put(lease.getMac(), lease);
					leaseByIp.put(lease.getIp(), lease);
				}
			}catch (InvalidIPFormatException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (TCException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (InvalidMacAddress e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			} catch (BatchException e) {
				LOGGER.log(Level.SEVERE, lease.toString(), e);
			}
		}
	}

	private void addInternalInterface(String intfName) throws TCException, IOException, BatchException, InvalidIPFormatException {
		interfaces.checkInterface(intfName);
		// Any earlier ingress queue on the interface is deleted at once, outside the batch. Only
		// an IOException whose message is exactly "RTNETLINK answers: Invalid argument" is
		// ignored; any other propagates.
		try{
			executeTc("q del dev " + intfName + " handle ffff: ingress");
		}catch (IOException ex){
			if (!ex.getMessage().equals("RTNETLINK answers: Invalid argument")){
				throw ex;
			}
		}
		if (LOGGER.isLoggable(Level.FINE)){
			LOGGER.fine(String.format("Initialize MAC filter on interface %1$s",intfName));
		}
		
		startTcBatch();
		try {
			TCIngressQueue ingressQueue = new TCIngressQueue(intfName);
			ingressQueueMap.put(intfName, ingressQueue);
			// add ingress queue
			runTcBatchCommand(String.format("q add %1$s",ingressQueue.generateTCParams()));
			ArrayList<IPNetwork> noFilterNetworks = new ArrayList<IPNetwork>(
					properties.getNoFilterNetworks());
			// Filters use preferences 4, 5 and 6, and tc tries lower preferences first: network
			// hash tables, then no-filter networks, then the drop-all default.
			TCU32Filter rootFilter = new TCU32Filter(ingressQueue, null, 4);
			runTcBatchCommand(String.format("f add %1$s", rootFilter.generateTCParams()));
			// add network filters
			ArrayList<IPNetwork> networks = interfaces
					.getInterfaceNetworks(intfName);
			// Host networks (/32) and networks listed as no-filter get no hash table.
			for (IPNetwork network : networks)
				if (network.getMaskBits() != 32){
					if (noFilterNetworks.contains(network))
						continue;
					addNetworkFilter(ingressQueue, network, intfName, 4);
				}
			registerNoFilterNetworks(ingressQueue, noFilterNetworks, 5);
			// add default filter - mark all unclassified traffic for drop!
			TCU32Filter defaultFilter = new TCU32Filter(ingressQueue, null, 6);
			defaultFilter.setSourceIp("0.0.0.0/0");
			defaultFilter.getPolicies().add("mtu 1 drop");
			runTcBatchCommand(String.format("f add %1$s", defaultFilter.generateTCParams()));
		} finally {
			closeTcBatch();
		}
	}

	public void registerNoFilterNetworks(TCIngressQueue ingressQueue, ArrayList<IPNetwork> noFilterNetworks, int pref) throws IOException {
		for (IPNetwork network : noFilterNetworks){
			if (network.getMaskBits() == 32 ) continue;
			TCU32Filter noFilter = new TCU32Filter(ingressQueue, null, pref);
			noFilter.setSourceIp(IPUtils.ipLongToString(network.getBegin())+"/"+network.getMaskBits());
			noFilter.getPolicies().add("rate 100mbit burst 1024k drop");
			runTcBatchCommand(String.format("f add %1$s", noFilter.generateTCParams()));
			noFilter = new TCU32Filter(ingressQueue, null, pref);
			noFilter.setDestIp(IPUtils.ipLongToString(network.getBegin())+"/"+network.getMaskBits());
			noFilter.getPolicies().add("rate 100mbit burst 1024k drop");
			runTcBatchCommand(String.format("f add %1$s", noFilter.generateTCParams()));
		}
	}

	private void addLease(Lease lease)
			throws InvalidIPFormatException, TCException, IOException,
			InvalidMacAddress, BatchException {
		if (LOGGER.isLoggable(Level.FINE)){
			String str = String.format("Activate lease for mac %1$s and ip %2$s from MAC filter", lease.getMac(), lease.getIp());
			LOGGER.fine(str);
		}
		// A lease outside any filtered network changes nothing.
		IPNetwork network = leaseManager.getLeaseNetwork(lease,interfaces);
		if (network == null)
			return;
		String intfName = leaseManager.getLeaseInterface(lease, interfaces);
		TCDivisor divisor = null;
		startTcBatch();
		try{
			// addNetworkFilter stores the new divisor in networkHashTables, so the loop ends on
			// its second pass.
			while (divisor == null){
				divisor = networkHashTables.get(network);
				if (divisor == null){
					addNetworkFilter(ingressQueueMap.get(intfName),network, intfName,4);
				}
			}
			// Filters already installed for this IP are deleted in one batch before the new ones
			// are added in a second batch.
			ArrayList<TCHashTableElement> hashElements = divisor
				.getHashTable().getTableElements(lease.getIp());
		removeHashElements(hashElements);
		}finally{
			closeTcBatch();
		}
		startTcBatch();
		try{
			// tc u32 counts offsets from the IP header, so -2 lands on the Ethernet type (0x0800,
			// IPv4). At -8 sit the first four source MAC bytes, and at -4 the last two. For
			// 00:C0:26:79:3C:7C the values become 0x00c02679 and 0x3c7c.
			final int[] macInt = InternetUtils
					.macStringToByte(lease.getMac());

			TCHashTableElement element = divisor.getHashTable()
					.createHashTableElement(new HashTableListener() {
						@Override
						public void elementCreated(TCHashTableElement element)
								throws IOException, TCException, InvalidIPFormatException {
							element.addMatchValue((new TCU32Match("u16", "0x0800", "0xffff", -2)));
							element.addMatchValue((new TCU32Match("u16", String
									.format("0x%1$02x%2$02x", macInt[4],
											macInt[5]), "0xffff", -4)));
							element.addMatchValue((new TCU32Match("u32", String
									.format("0x%1$02x%2$02x%3$02x%4$02x",
											macInt[0], macInt[1], macInt[2],
											macInt[3]), "0xffffffff", -8)));
							// Traffic that matches the lease MAC is policed at 1000mbit rather
							// than dropped.
							element.getPolicies().add("rate 1000mbit burst 1024k drop");
						}
					}, lease.getIp(), null);
			runTcBatchCommand(String.format("f add%1$s",element.generateTCParams()));
			// A second element for the same IP carries the mtu 1 drop policy, the same policy
			// every element of a new network table starts with.
			element = divisor.getHashTable()
					.createHashTableElement(new HashTableListener() {
						@Override
						public void elementCreated(TCHashTableElement element)
								throws IOException, TCException, InvalidIPFormatException {
							element.getPolicies().add("mtu 1 drop");
						}
					}, lease.getIp(), null);
			runTcBatchCommand(String.format("f add%1$s",element.generateTCParams()));
		}finally{
			closeTcBatch();
		}
	}

	/**
	 * The divisor is registered before any command is sent, so addLease's lookup loop finds it
	 * straight away. Each element the hash table generates gets the mtu 1 drop policy and is sent
	 * as soon as it is created, so the network's addresses stay blocked until a lease is added.
	 */
	private void addNetworkFilter(TCQueue parentQueue, IPNetwork network, String intfName, int pref) throws IOException, TCException, InvalidIPFormatException {
		// add network filter divisor
		TCDivisor divisor = new TCDivisor(parentQueue, network, 1, pref, TrafficDirection.UPLOAD);
		networkHashTables.put(network, divisor);
		runTcBatchCommand(String.format("f add %1$s", divisor
				.generateTCParams()));
		TCHashTable hashTable = divisor.getHashTable();
		runTcBatchCommand(String.format("f add %1$s", hashTable
				.generateTCParams()));

		hashTable.generateHashTableElements(new HashTableListener() {
			@Override
			public void elementCreated(TCHashTableElement element)
					throws IOException, TCException, InvalidIPFormatException {
				element.getPolicies().add("mtu 1 drop");
				runTcBatchCommand(String.format("f add %1$s",
						element.generateTCParams()));
			}
		});
	}

	@Override
	public void released(Lease lease) {
		try {
			// Removal uses the same monitor as activated, so lease map updates and tc changes for
			// one lease are not interleaved with another's.
			synchronized (leaseByMacMap){
				removeLease(lease);
				if (lease.getParentLeaseId() == null){
					// Keys are removed whatever lease they hold, unlike activated, which removes
					// an entry only if it still maps to the replaced lease.
					leaseByMacMap.remove(lease.getMac());
					leaseByIp.remove(lease.getIp());
				}
			}
		} catch (InvalidIPFormatException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (TCException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (BatchException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		}

	}

	private void removeHashElements(ArrayList<TCHashTableElement> hashElements)
			throws IOException {
		// Walks from the last element to the first; each element's tc filter is deleted before its
		// model object is removed.
		for (int i = hashElements.size() - 1; i >=0; i--) {
			TCHashTableElement element = hashElements.get(i);
			runTcBatchCommand(String.format("f del %1$s", element
					.generateTCRemoveParams()));
			element.removeObject();
		}
	}

	private void removeLease(Lease lease)
			throws InvalidIPFormatException, TCException, IOException,
			BatchException {
		if (LOGGER.isLoggable(Level.FINE)){
			LOGGER.fine(String.format("Remove lease for mac %1$s and ip %2$s from MAC filter", lease.getMac(), lease.getIp()));
		}
		IPNetwork network = leaseManager.getLeaseNetwork(lease,interfaces);
		if (network == null){
			return;
		}
		TCDivisor divisor = networkHashTables.get(network);
		startTcBatch();
		try{
			ArrayList<TCHashTableElement> hashElements = divisor
					.getHashTable().getTableElements(lease.getIp());
			removeHashElements(hashElements);
		}finally{
			closeTcBatch();
		}
		// After the IP's elements are deleted, one drop element is created and sent from its
		// listener. This returns the address to the blocked state it had before any lease.
		startTcBatch();
		try{
			divisor.getHashTable()
					.createHashTableElement(new HashTableListener() {
						@Override
						public void elementCreated(TCHashTableElement element)
								throws IOException, TCException,
								InvalidIPFormatException {
							element.getPolicies().add("mtu 1 drop");
							runTcBatchCommand(String.format("f add %1$s",
									element.generateTCParams()));
						}
					}, lease.getIp(), null);

		}finally{
			closeTcBatch();
		}

	}

	@PostConstruct
	public void start() throws TCException, IOException, BatchException,
			InvalidIPFormatException {
		// Any MAC filter type other than "tc" leaves tc untouched and registers no listener.
		if (!properties.getMacFilterType().equals("tc")){
			// is not a traffic controller filter
			return;
		}
		for (String intfName : properties.getInternalInterfaces()) {
			addInternalInterface(intfName);
		}
		// Registering last means lease events arrive only once every internal interface has its
		// filters.
		leaseManager.addListener(this);
	}

	@Override
	public void activated(ArrayList<Lease> leases) {
		try{
			// Holding the batch lock turns the start and close calls inside each activated(lease)
			// into no-ops. The commands for the whole list are buffered and sent as one tc batch
			// on unlock.
			lockBatchExecution();
			try{
				for (Lease lease : leases){
					activated(lease);
				}
			}finally{
				unlockBatchExecution();
			}
		}catch (Exception ex){
			// Errors from sending the batch itself, including those raised by unlock, are logged
			// only.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	public ArrayList<String> state(Lease lease) {
		// No state is reported for any lease.
		return null;
	}

}
