/*
 * Drives Linux tc to shape gateway traffic per flow and per lease. Internal and external
 * interfaces each get a CBQ root whose police, small-packet and catch-all filters end in a mirred
 * redirect to one shared virtual interface, so the virtualInterface field must be set before
 * either kind is added. activateFlow puts bounded CBQ classes on the virtual interface, matched by
 * route-realm filters, with HFSC queues and per-network hash tables under them; the local flow
 * also gets download shaping on each internal interface. addLease, changeLease and removeLease
 * add, retune or delete per-lease HFSC classes and their hash elements, registered by the lease's
 * marker id. initialize rebuilds the whole tree at startup and reloads flow descriptors stored as
 * XML files, which FlowUpdatesListener keeps in step with flow lists from the message distributor.
 */
package com.braritro.powerpro.gateway.tc.flow;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.agent.messaging.MessageListener;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCHashHandlesUtil;
import com.braritro.powerpro.gateway.tc.model.FlowClasses;
import com.braritro.powerpro.gateway.tc.model.HFSCClassDescriptor;
import com.braritro.powerpro.gateway.tc.model.InterfaceModel;
import com.braritro.powerpro.gateway.tc.model.InterfaceType;
import com.braritro.powerpro.gateway.tc.model.TCCBQClass;
import com.braritro.powerpro.gateway.tc.model.TCCBQQueue;
import com.braritro.powerpro.gateway.tc.model.TCClass;
import com.braritro.powerpro.gateway.tc.model.TCDivisor;
import com.braritro.powerpro.gateway.tc.model.TCFWFilter;
import com.braritro.powerpro.gateway.tc.model.TCFilter;
import com.braritro.powerpro.gateway.tc.model.TCHFSCClass;
import com.braritro.powerpro.gateway.tc.model.TCHFSCQueue;
import com.braritro.powerpro.gateway.tc.model.TCHashTable;
import com.braritro.powerpro.gateway.tc.model.TCHashTableElement;
import com.braritro.powerpro.gateway.tc.model.TCQueue;
import com.braritro.powerpro.gateway.tc.model.TCRouteFilter;
import com.braritro.powerpro.gateway.tc.model.TCU32Filter;
import com.braritro.powerpro.gateway.tc.model.TrafficDirection;
import com.braritro.powerpro.gateway.tc.parser.TCScanner;
import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.CBQFlowProperties;
import com.braritro.powerpro.lan.mserver.FlowBandwith;
import com.braritro.powerpro.lan.mserver.FlowDescriptor;
import com.braritro.powerpro.lan.mserver.FlowRequest;
import com.braritro.powerpro.lan.mserver.GatewayFlowsList;
import com.braritro.powerpro.lan.mserver.HFSCServiceCurve;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class TCTrafficModelByFlow extends TCFlow {
	/**
	 * Rate strings in tc syntax used as fixed rates below; _1GBIT spells one gigabit as 1024mbit.
	 */
	private static final String _1KBIT = "1kbit";

	private static final String _100KBIT = "100kbit";

	private static final String _100MBIT = "100mbit";

	private static final String _1GBIT = "1024mbit";

	private static final Logger LOGGER = Logger.getLogger(TCTrafficModelByFlow.class.getName());

	@Inject
	private MessageQueue messageQueue;

	@Inject
	private Interfaces interfaces;

	@Inject
	private ServerProperties properties;

	/**
	 * Model of the interface that every internal and external catch-all filter redirects to;
	 * addInternalInterface and addExternalInterface read its name, so setVirtualInterface must run
	 * before them.
	 */
	private InterfaceModel virtualInterface;
	
	@Inject
	private TCScanner scanner;

	/**
	 * Manual run on fixed interface names: it activates sample leases before and after flows are
	 * registered, registers the local flow a second time with new rates, then releases the leases
	 * and removes a flow. On any exception it deletes the root qdisc of each physical interface
	 * and prints the trace.
	 */
	public static void main(final String[] args) {
		final TCTrafficModelByFlow trafficModel = new TCTrafficModelByFlow();

		try {
			// Sends every log level of the package's root logger to the console, so the fine-level
			// messages of the methods below are printed.
			Logger.getLogger("com.braritro").setLevel(Level.ALL);
			final Handler debughandler = new ConsoleHandler();
			debughandler.setLevel(Level.ALL);
			Logger.getLogger("com.braritro").addHandler(debughandler);

			trafficModel.setVirtualInterface("ifb0");
			trafficModel.addInternalInterface("vlan5");
			trafficModel.addInternalInterface("vlan6");
			trafficModel.addExternalInterface("vlan2");

			final Lease lease1 = new Lease("00:C0:26:79:3C:7C", "192.168.251.253", 1000, "ROWID", 5L, 1L, null);
			final Lease lease2 = new Lease("00:C0:26:79:3C:7D", "192.168.251.252", 1000, "ROWID1", 5L, 2L, null);

			trafficModel.activated(lease1);
			trafficModel.activated(lease2);

			FlowDescriptor localFlow = new FlowDescriptor(1, "local", 10, new FlowBandwith(_1GBIT, _1GBIT), true, true);
			localFlow.getServiceFlowBandwith().put(5L, new FlowBandwith("10mbit", "5mbit"));
			localFlow.getServiceFlowBandwith().put(11L, new FlowBandwith("15mbit", "7500kbit"));
			final FlowDescriptor peeringFlow = new FlowDescriptor(2, "peering", 15, new FlowBandwith(_100MBIT, _100MBIT), false, true);
			peeringFlow.getServiceFlowBandwith().put(5L, new FlowBandwith("4mbit", "2mbit"));
			peeringFlow.getServiceFlowBandwith().put(11L, new FlowBandwith("8mbit", "4mbit"));

			trafficModel.registerFlowDescriptor(localFlow);
			trafficModel.registerFlowDescriptor(peeringFlow);

			// lease3 repeats lease2's MAC, IP and row id but carries service id 11 instead of 5.
			final Lease lease3 = new Lease("00:C0:26:79:3C:7D", "192.168.251.252", 1000, "ROWID1", 11L, 2L, null);

			trafficModel.activated(lease3);

			final FlowDescriptor internetFlow = new FlowDescriptor(3, "Internet", 20, new FlowBandwith("50mbit", "25mbit"), false, true);
			internetFlow.getServiceFlowBandwith().put(5L, new FlowBandwith("2mbit", "1mbit"));
			internetFlow.getServiceFlowBandwith().put(11L, new FlowBandwith("4mbit", "2mbit"));

			trafficModel.registerFlowDescriptor(internetFlow);

			// A second descriptor with flow id 1 and new rates is registered over the first one.
			localFlow = new FlowDescriptor(1, "local", 10, new FlowBandwith("500mbit", "500mbit"), true, true);
			localFlow.getServiceFlowBandwith().put(5L, new FlowBandwith("15mbit", "10mbit"));
			localFlow.getServiceFlowBandwith().put(11L, new FlowBandwith("20mbit", "15mbit"));

			trafficModel.registerFlowDescriptor(localFlow);

			trafficModel.released(lease3);

			final Lease lease4 = new Lease("00:C0:26:79:3C:7B", "192.168.251.251", 1000, "ROWID", 5L, 3L, null);

			trafficModel.activated(lease4);

			trafficModel.removeFlowDescriptor(peeringFlow);

			trafficModel.released(lease1);

			trafficModel.released(lease2);

			trafficModel.released(lease4);
		}
		catch (final Exception e) {
			// Each qdisc delete has its own try block, so one failing interface does not skip
			// cleanup of the others.
			try {
				trafficModel.executeTc("q del dev vlan2 root");
			}
			catch (final IOException e1) {
				e1.printStackTrace();
			}

			try {
				trafficModel.executeTc("q del dev vlan5 root");
			}
			catch (final IOException e1) {
				e1.printStackTrace();
			}

			try {
				trafficModel.executeTc("q del dev vlan6 root");
			}
			catch (final IOException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<String> state(Lease lease) {
		// Returns the scanner's lines for the lease IP with a title line and a blank line put in
		// front, or null when the scan finds nothing or throws; the exception is only logged.
		try {
			ArrayList<String> result = scanner.scanTC(lease.getIp());
			if (result.isEmpty()) return null;
			result.add(0, "Traffic Shaper information");
			result.add(1, "");
			
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executeing TC scanner", e);
			return null;
		}
	}

	@Override
	protected void activateFlow(final FlowDescriptor flow) throws TCException, IOException, BatchException {
		TCClass flowClass;

		startTcBatch();
		try {
			for (final InterfaceModel interf : getInterfacesMap().values()) {
				switch (interf.getInterfaceType()) {
					case Virtual:
						final TCQueue rootQueue = interf.getShaperQueue();

						// A policy-provisioned flow supplies its CBQ properties as given;
						// otherwise the plain rate string fills both rate fields in setupFlow.
						if (flow.getGatewayFlowSpeed().isPolicyProvisioned()) {
							// Upload runs from the local flow's realm to this flow's realm, so the
							// local flow must already be registered; loadFlowData and
							// FlowUpdatesListener register it before the others.
							flowClass = setupFlow(interf.getName(), rootQueue, getLocalFlow().getRealm(), flow.getRealm(), (CBQFlowProperties) flow
									.getGatewayFlowSpeed().getPolicyUpload(), TrafficDirection.UPLOAD);
						}
						else {
							flowClass = setupFlow(interf.getName(), rootQueue, getLocalFlow().getRealm(), flow.getRealm(), flow.getGatewayFlowSpeed()
									.getUpload(), TrafficDirection.UPLOAD);
						}
						getFlowClasses(flow).addUploadClass(flowClass);

						// The local flow gets no download class here; its download shaping is
						// built on each internal interface instead.
						if (!flow.isLocalFlow()) {
							if (flow.getGatewayFlowSpeed().isPolicyProvisioned()) {
								flowClass = setupFlow(interf.getName(), rootQueue, flow.getRealm(), getLocalFlow().getRealm(), //
										(CBQFlowProperties) flow.getGatewayFlowSpeed().getPolicyDownload(), TrafficDirection.DOWNLOAD);
							}
							else {
								flowClass = setupFlow(interf.getName(), rootQueue, flow.getRealm(), getLocalFlow().getRealm(), flow.getGatewayFlowSpeed()
										.getDownload(), TrafficDirection.DOWNLOAD);
							}
							getFlowClasses(flow).addDownloadClass(flowClass);
						}

						// Each upload class gets an HFSC qdisc whose default class is also
						// recorded as an upload class of the flow, so deleteFlow and the lease
						// code reach it through the same list.
						for (final TCClass uploadClass : getFlowClasses(flow).getUploadClasses()) {
							final TCHFSCQueue uploadFlowQueue = new TCHFSCQueue(uploadClass, TrafficDirection.UPLOAD);
							runTcBatchCommand("q add " + uploadFlowQueue.generateTCParams());
							// Both service curves carry the flow's upload rate, unlike lease
							// classes, which get 1kbit in the first curve.
							uploadFlowQueue.getDefaultClass().setHfscParams(
									new HFSCClassDescriptor(new HFSCServiceCurve(null, null, flow.getGatewayFlowSpeed().getUpload()), new HFSCServiceCurve(
											null, null, flow.getGatewayFlowSpeed().getUpload())));
							runTcBatchCommand("c add " + uploadFlowQueue.getDefaultClass().generateTCParams());
							getFlowClasses(flow).addUploadClass(uploadFlowQueue.getDefaultClass());

							// Hash tables for every registered internal interface's networks go on
							// this queue, starting at preference 1.
							createInternalInterfaceFilters(flow, uploadFlowQueue, TrafficDirection.UPLOAD);
						}

						if (!flow.isLocalFlow()) {
							for (final TCClass downloadClass : getFlowClasses(flow).getDownloadClasses()) {
								final TCHFSCQueue downloadFlowQueue = new TCHFSCQueue(downloadClass, TrafficDirection.DOWNLOAD);
								runTcBatchCommand("q add " + downloadFlowQueue.generateTCParams());
								downloadFlowQueue.getDefaultClass().setHfscParams(
										new HFSCClassDescriptor(new HFSCServiceCurve(null, null, flow.getGatewayFlowSpeed().getDownload()), new HFSCServiceCurve(
												null, null, flow.getGatewayFlowSpeed().getDownload())));
								runTcBatchCommand("c add " + downloadFlowQueue.getDefaultClass().generateTCParams());
								getFlowClasses(flow).addDownloadClass(downloadFlowQueue.getDefaultClass());

								createInternalInterfaceFilters(flow, downloadFlowQueue, TrafficDirection.DOWNLOAD);
							}
						}
						break;

					case Internal:
						// Internal interfaces shape only the local flow, and only in the download
						// direction.
						if (flow.isLocalFlow()) {
							FlowDescriptor localFlow = flow;
							CBQFlowProperties downloadFlowProperties;
							if (localFlow.getGatewayFlowSpeed().isPolicyProvisioned()) {
								downloadFlowProperties = (CBQFlowProperties) localFlow.getGatewayFlowSpeed().getPolicyDownload();
							}
							else {
								// Without a policy, the download rate fills both rate fields and
								// the third field is null, as in the string variant of setupFlow.
								downloadFlowProperties = new CBQFlowProperties(localFlow.getGatewayFlowSpeed().getDownload(), localFlow.getGatewayFlowSpeed()
										.getDownload(), null);
							}

							final TCCBQClass flowClass1 = new TCCBQClass(interf.getShaperQueue(), TrafficDirection.DOWNLOAD, downloadFlowProperties);
							flowClass1.getCbqFlowProperties().setBounded(true);
							runTcBatchCommand("c add " + flowClass1.generateTCParams());
							getFlowClasses(localFlow).addDownloadClass(flowClass1);

							// Matches traffic whose source and destination realms are both the
							// local realm, at preference 1.
							final TCRouteFilter routeFilter = new TCRouteFilter(interf.getShaperQueue(), flowClass1, localFlow.getRealm(),
									localFlow.getRealm(), 1);
							runTcBatchCommand("f add " + routeFilter.generateTCParams());

							final TCHFSCQueue hashQueue = new TCHFSCQueue(flowClass1, TrafficDirection.DOWNLOAD);
							runTcBatchCommand("q add " + hashQueue.generateTCParams());
							// Default class of the hash queue: 1kbit in the first curve, the local
							// download rate in the second.
							hashQueue.getDefaultClass().setHfscParams(
									new HFSCClassDescriptor(new HFSCServiceCurve(null, null, _1KBIT), new HFSCServiceCurve(null, null, localFlow
											.getGatewayFlowSpeed().getDownload())));
							runTcBatchCommand("c add " + hashQueue.getDefaultClass().generateTCParams());
							getFlowClasses(localFlow).addDownloadClass(hashQueue.getDefaultClass());

							// Unlike the virtual interface's queues, which hash the networks of
							// all internal interfaces, this queue hashes only the networks of the
							// interface itself.
							final ArrayList<IPNetwork> networksList = interfaces.getInterfaceNetworks(interf.getName());
							createHashTableFilters(hashQueue, 1, networksList, TrafficDirection.DOWNLOAD);
						}
						break;

					default:
						break;
				}
			}
		} finally {
			closeTcBatch();
		}
	}

	@Override
	protected void addExternalInterface(final String intfName) throws IOException, TCException, BatchException {
		interfaces.checkInterface(intfName);
		LOGGER.fine(String.format("Initialize external interface %1$s", intfName));
		InterfaceModel externalInterface = new InterfaceModel(InterfaceType.External, intfName);
		registerInterface(intfName, externalInterface);

		// With the pass action, packets of 0 to 150 bytes arriving on this interface get firewall
		// mark 10 in the mangle SMALL-PACKETS chain; buildSmallPacketFlowAndFilter adds the tc fw
		// filter that matches that mark.
		if (properties.getSmallPacketsAction().equals("pass")) {
			executeIpTables(String.format("-t mangle -A SMALL-PACKETS -i %1$s -m length --length 0:150 -j MARK --set-mark 10", intfName));
		}

		startTcBatch();
		try {
			TCCBQQueue rootQueue = new TCCBQQueue(intfName, _1GBIT);
			
			externalInterface.setShaperQueue(rootQueue);
			
			runTcBatchCommand("q add " + rootQueue.generateTCParams());
			externalInterface.setRootQueue(rootQueue);

			TCCBQClass flowClass = new TCCBQClass(rootQueue, TrafficDirection.UPLOAD, new CBQFlowProperties(_1GBIT, _1GBIT, _100MBIT));
			flowClass.getCbqFlowProperties().setPrio(4);
			runTcBatchCommand("c add " + flowClass.generateTCParams());

			ArrayList<InterfaceAddress> intfAddresses = interfaces.getInterfaceAddresses(intfName);
			// Traffic sourced from each of the interface's own addresses is matched at preference
			// 1, ahead of the redirect filter at 7, with no target class and a 100mbit police with
			// 1024k burst that drops the excess.
			for (InterfaceAddress intfAddr : intfAddresses) {
				TCU32Filter filter = new TCU32Filter(rootQueue, null, 1);
				filter.setSourceIp(intfAddr.getAddress().getHostAddress() + "/32");
				filter.getPolicies().add("rate " + _100MBIT + " burst 1024k drop");
				runTcBatchCommand("f add " + filter.generateTCParams());
			}

			// The same police applies to each no-filter network, matched by source at preference
			// 2.
			for (IPNetwork network : properties.getNoFilterNetworks()) {
				TCU32Filter filter = new TCU32Filter(rootQueue, null, 2);
				filter.setSourceIp(IPUtils.ipLongToString(network.getBegin()) + "/" + network.getMaskBits());
				filter.getPolicies().add("rate " + _100MBIT + " burst 1024k drop");
				runTcBatchCommand("f add " + filter.generateTCParams());
			}
			
			// The small-packet fw filter sits at preference 3, between the police filters and the
			// catch-all.
			buildSmallPacketFlowAndFilter(rootQueue, TrafficDirection.UPLOAD, 3);
			
			// Lowest-priority catch-all at preference 7: any source address is classified to the
			// upload class and redirected as egress to the virtual interface.
			TCU32Filter filter = new TCU32Filter(rootQueue, flowClass, 7);
			filter.setSourceIp("0.0.0.0/0");
			filter.getActions().add("mirred egress redirect dev " + virtualInterface.getName());
			runTcBatchCommand("f add " + filter.generateTCParams());
		} finally {
			closeTcBatch();
		}
	}

	@Override
	protected void addInternalInterface(final String intfName) throws IOException, TCException, BatchException {
		interfaces.checkInterface(intfName);

		InterfaceModel internalInterface = new InterfaceModel(InterfaceType.Internal, intfName);
		registerInterface(intfName, internalInterface);

		LOGGER.fine(String.format("Initialize internal interface %1$s", intfName));

		if (properties.getSmallPacketsAction().equals("pass")) {
			executeIpTables(String.format("-t mangle -A SMALL-PACKETS -i %1$s -m length --length 0:150 -j MARK  --set-mark 10", intfName));
		}

		startTcBatch();
		try {
			TCCBQQueue rootQueue = new TCCBQQueue(intfName, _1GBIT);
			runTcBatchCommand("q add " + rootQueue.generateTCParams());
			internalInterface.setRootQueue(rootQueue);
			
			TCCBQClass rootQueueClass = new TCCBQClass(rootQueue, TrafficDirection.DOWNLOAD, new CBQFlowProperties(_1GBIT, _1GBIT, _100MBIT));
			rootQueueClass.getCbqFlowProperties().setPrio(4);
			runTcBatchCommand("c add " + rootQueueClass.generateTCParams());
		
			// Each no-filter network gets two police filters at preference 2, one by destination
			// and one by source.
			if (!properties.getNoFilterNetworks().isEmpty()) {
				for (IPNetwork network : properties.getNoFilterNetworks()) {
					TCU32Filter filter = new TCU32Filter(rootQueue, null, 2);
					filter.setDestIp(IPUtils.ipLongToString(network.getBegin()) + "/" + network.getMaskBits());
					filter.getPolicies().add("rate " + _100MBIT + " burst 1024k drop");
					runTcBatchCommand("f add " + filter.generateTCParams());

					filter = new TCU32Filter(rootQueue, null, 2);
					filter.setSourceIp(IPUtils.ipLongToString(network.getBegin()) + "/" + network.getMaskBits());
					filter.getPolicies().add("rate " + _100MBIT + " burst 1024k drop");
					runTcBatchCommand("f add " + filter.generateTCParams());
				}
			}
			
			buildSmallPacketFlowAndFilter(rootQueue, TrafficDirection.DOWNLOAD, 3);
			
			TCU32Filter filter = new TCU32Filter(rootQueue, rootQueueClass, 7);
			filter.setSourceIp("0.0.0.0/0");
			filter.getActions().add("mirred egress redirect dev " + virtualInterface.getName());
			runTcBatchCommand("f add " + filter.generateTCParams());

			// Inner qdisc hung on the root class; together with its own class it is recorded as
			// the shaper queue only once fully built.
			TCCBQQueue queue = new TCCBQQueue(rootQueueClass, _1GBIT);
			runTcBatchCommand("q add " + queue.generateTCParams());

			TCCBQClass cbqClass = new TCCBQClass(queue, TrafficDirection.DOWNLOAD, new CBQFlowProperties(_1GBIT, _1GBIT, _100MBIT));
			cbqClass.getCbqFlowProperties().setPrio(4);
			runTcBatchCommand("c add " + cbqClass.generateTCParams());
			
			internalInterface.setShaperQueue(queue);
		} finally {
			closeTcBatch();
		}
	}

	/**
	 * Acts only when the small-packets action is pass: adds a 1024mbit CBQ class under the given
	 * root and a fw filter at the given preference that sends firewall mark 10 into it, the mark
	 * set by the iptables rule in the add-interface methods. Runs inside the caller's batch and
	 * adds nothing for any other action.
	 */
	private void buildSmallPacketFlowAndFilter(TCCBQQueue rootQueue, TrafficDirection direction, int pref) throws IOException {
		if (properties.getSmallPacketsAction().equals("pass")) {
			final TCCBQClass fwFlowClass = new TCCBQClass(rootQueue, direction, new CBQFlowProperties(_1GBIT, _1GBIT, _100MBIT));
			fwFlowClass.getCbqFlowProperties().setPrio(4);
			runTcBatchCommand("c add " + fwFlowClass.generateTCParams());

			final TCFWFilter fwFilter = new TCFWFilter(rootQueue, fwFlowClass, pref);
			fwFilter.setFwmark(10);
			runTcBatchCommand("f add " + fwFilter.generateTCParams());
		}
	}
	
	@Override
	protected void addLease(final FlowDescriptor flow, final Lease lease) throws InvalidIPFormatException, TCException, IOException, BatchException {
		// A per-row entry keyed by row id, underscore and service id wins over the per-service
		// entry; for row ROWID and service 5 the key "ROWID_5" is tried first, then service 5.
		FlowBandwith flowSpeed = flow.getRowFlowBandwith().get(lease.getRowIdentifier() + "_" + lease.getServiceId());

		if (flowSpeed == null) {
			flowSpeed = flow.getServiceFlowBandwith().get(lease.getServiceId());
		}

		// With neither entry the flow does not shape this lease, and no batch is opened.
		if (flowSpeed == null) {
			return;
		}

		LOGGER.fine(String.format("Activating flow %1$s for IP %2$s", flow.getName(), lease.getIp()));

		startTcBatch();
		try {
			createFlowRowClasses(flow, lease, flowSpeed.getUpload(), TrafficDirection.UPLOAD);
			createFlowRowClasses(flow, lease, flowSpeed.getDownload(), TrafficDirection.DOWNLOAD);
		} finally {
			closeTcBatch();
		}
	}

	@Override
	protected void changeLease(final Lease activeLeas, final Lease newlease) throws InvalidIPFormatException, TCException, IOException, BatchException {
		final ArrayList<TCFilter> leaseFiltersList = removeLeaseFilterList(activeLeas.getMarkerId());
		if (leaseFiltersList == null) {
			return;
		}

		startTcBatch();
		try {
			for (final TCFilter leaseFilter : leaseFiltersList) {
				final FlowDescriptor fd = leaseFilter.getFlow().getFlowDescription();
				assert fd != null;

				FlowBandwith flowSpeed = fd.getRowFlowBandwith().get(newlease.getRowIdentifier() + "_" + newlease.getServiceId());
				if (flowSpeed == null) {
					flowSpeed = fd.getServiceFlowBandwith().get(newlease.getServiceId());
				}

				if (flowSpeed == null) {
					// The new lease is not shaped in this flow: the filter goes, as in removeLease
					removeLeaseFilter(leaseFilter);
					continue;
				}

				HFSCClassDescriptor hfscClassDescriptor = null;
				// The direction of the filter's class picks which rate of the pair goes into the
				// second curve.
				switch (leaseFilter.getFlow().getDirection()) {
					case UPLOAD:
						hfscClassDescriptor = new HFSCClassDescriptor(new HFSCServiceCurve(null, null, "1kbit"), new HFSCServiceCurve(null, null, flowSpeed
								.getUpload()));
						break;

					case DOWNLOAD:
						hfscClassDescriptor = new HFSCClassDescriptor(new HFSCServiceCurve(null, null, "1kbit"), new HFSCServiceCurve(null, null, flowSpeed
								.getDownload()));
						break;

				}

				final TCHFSCClass leaseFlowClass = (TCHFSCClass) leaseFilter.getFlow();
				leaseFlowClass.setHfscParams(hfscClassDescriptor);
				runTcBatchCommand("c change " + leaseFlowClass.generateTCParams());

				// The parent class receives the same curves as the lease class, so both follow the
				// new rate.
				final TCHFSCClass parentFlowClass = (TCHFSCClass) leaseFlowClass.getParentObject();
				parentFlowClass.setHfscParams(hfscClassDescriptor);
				runTcBatchCommand("c change " + parentFlowClass.generateTCParams());

				// The same filter object is reused, so only its registration moves to the new
				// marker.
				registerLeaseFilter(newlease.getMarkerId(), leaseFilter);
			}
		} finally {
			closeTcBatch();
		}
	}

	private void createFlowRowClasses(final FlowDescriptor flow, final Lease lease, final String flowSpeed, final TrafficDirection direction) throws IOException,
			InvalidIPFormatException, TCException {
		final IPNetwork network = leaseManager.getLeaseNetwork(lease, interfaces);
		if (network == null) {
			return;
		}

		String intfName = virtualInterface.getName();
		ArrayList<TCClass> classList = null;

		switch (direction) {
			case UPLOAD:
				classList = getFlowClasses(flow).getUploadClasses();
				break;

			case DOWNLOAD:
				classList = getFlowClasses(flow).getDownloadClasses();
				break;

		}

		for (final TCClass tcclass : classList) {
			TCDivisor divisorFilter = null;
			Integer hashHandle = TCHashHandlesUtil.getHashList(network, 2, tcclass.getParentQueue().getHandle());

			// No table for the lease network yet: the parent network's divisor is used to build
			// one, then the lookup is repeated for the lease network itself.
			if (hashHandle == null) {
				IPNetwork parentLeaseNetwork = leaseManager.getParentLeaseNetwork(lease, interfaces);
				if (parentLeaseNetwork == null) {
					continue;
				}

				hashHandle = TCHashHandlesUtil.getHashList(parentLeaseNetwork, 2, tcclass.getParentQueue().getHandle());
				if (hashHandle == null) { 
					continue;
				}

				// Divisors are looked up by their handle in hex with a trailing colon; handle 31
				// gives the key "1f:".
				divisorFilter = (TCDivisor) tcclass.getParentQueue().getChild(String.format("%1$x:", hashHandle));
				ArrayList<IPNetwork> networks = new ArrayList<IPNetwork>();
				networks.add(network);
				createHashTableFilters(divisorFilter.getParentQueue(), divisorFilter.getPref(), networks, direction);
				
				hashHandle = TCHashHandlesUtil.getHashList(network, 2, tcclass.getParentQueue().getHandle());
				divisorFilter = (TCDivisor) tcclass.getParentQueue().getChild(String.format("%1$x:", hashHandle));
			} else {
				divisorFilter = (TCDivisor) tcclass.getParentQueue().getChild(String.format("%1$x:", hashHandle));
			}

			if (divisorFilter == null) {
				continue;
			}

			// For local-flow download classes whose queue is not on the virtual interface, the
			// lease class goes on the lease's own interface; intfName keeps that value for the
			// remaining classes of this loop.
			if (flow.isLocalFlow() && direction == TrafficDirection.DOWNLOAD && !tcclass.getParentQueue().getIntfName().equals(intfName)) {
				intfName = leaseManager.getLeaseInterface(lease, interfaces);
			}

			// Lease classes get 1kbit in the first curve and the lease's rate in the second.
			final TCClass flowClass = getFlowClass(new HFSCClassDescriptor(new HFSCServiceCurve(null, null, _1KBIT), new HFSCServiceCurve(null, null, flowSpeed)),
					lease.getRowIdentifier(), flow, tcclass.getParentQueue(), direction, intfName);
			final TCHashTableElement ipMatchFilter = divisorFilter.getHashTable().createHashTableElement(null, lease.getIp(), flowClass);

			// The element is registered under the marker before its command is queued, so
			// removeLease and changeLease can find it by marker id.
			registerLeaseFilter(lease.getMarkerId(), ipMatchFilter);
			runTcBatchCommand("f add " + ipMatchFilter.generateTCParams());
		}
	}

	private int createHashTableFilters(final TCQueue flowQueue, int prio, final ArrayList<IPNetwork> networksList, TrafficDirection direction) throws TCException,
			IOException {
		for (final IPNetwork network : networksList) {
			if (network.getMaskBits() == 32 || properties.getNoFilterNetworks().contains(network)) {
				continue;
			}

			final TCDivisor divisor = new TCDivisor(flowQueue, network, prio, direction);
			runTcBatchCommand("f add " + divisor.generateTCParams());
			final TCHashTable hashTableFilter = divisor.getHashTable();
			runTcBatchCommand("f add " + hashTableFilter.generateTCParams());
		}
		prio++;
		return prio;
	}

	/**
	 * Gathers the networks of internal interfaces registered at call time and hashes them at
	 * preference 1. Upload flows that drop unknown packets then get drop filters at the returned
	 * preference 2: one per internal network by source for the local flow, or one any-source
	 * filter otherwise. A police with mtu 1 drops any packet longer than one byte, so whatever
	 * these filters match is dropped.
	 */
	private void createInternalInterfaceFilters(final FlowDescriptor flow, final TCQueue flowQueue, TrafficDirection direction) throws TCException, IOException {
		int prio = 1;
		final ArrayList<IPNetwork> networksList = new ArrayList<IPNetwork>();

		for (final InterfaceModel interf1 : getInterfacesMap().values()) {
			if (interf1.getInterfaceType() != InterfaceType.Internal) {
				continue;
			}

			networksList.addAll(interfaces.getInterfaceNetworks(interf1.getName()));
		}

		prio = createHashTableFilters(flowQueue, prio, networksList, direction);

		if (direction == TrafficDirection.UPLOAD && flow.isDropUnknownPackets()) {
			if (flow.isLocalFlow()) {
				for (final IPNetwork network : networksList) {
					final TCU32Filter defaultDropFilter = new TCU32Filter(flowQueue, null, prio);
					defaultDropFilter.setSourceIp(IPUtils.ipLongToString(network.getBegin()) + "/" + network.getMaskBits());
					defaultDropFilter.getPolicies().add("mtu 1 drop");
					runTcBatchCommand("f add " + defaultDropFilter.generateTCParams());
				}
			} else {
				final TCU32Filter defaultDropFilter = new TCU32Filter(flowQueue, null, prio);
				defaultDropFilter.setSourceIp("0.0.0.0/0");
				defaultDropFilter.getPolicies().add("mtu 1 drop");
				runTcBatchCommand("f add " + defaultDropFilter.generateTCParams());
			}
		}
	}

	@Override
	protected void deactivateFlow(final FlowDescriptor flow) throws IOException, BatchException {
		final FlowClasses flowClasses = removeFlowClasses(flow);
		if (flowClasses == null) {
			return;
		}

		LOGGER.fine(String.format("Deactivating flow %1$s", flow.getName()));

		startTcBatch();
		try {
			deleteFlow(flowClasses.getUploadClasses());
			deleteFlow(flowClasses.getDownloadClasses());
		} finally {
			closeTcBatch();
		}
	}

	/**
	 * Handles classes in list order; a class that still has filters loses them one by one and is
	 * then deleted, while a class with no filters is skipped. The filter loop walks a copy of the
	 * list because each filter is removed from the model as it goes.
	 */
	private void deleteFlow(final ArrayList<TCClass> flowClassesList) throws IOException {
		for (final TCClass flowClass : flowClassesList) {
			if (flowClass.getFlowFilters().isEmpty()) {
				continue;
			}

			for (final TCFilter flowFilter : new ArrayList<TCFilter>(flowClass.getFlowFilters())) {
				runTcBatchCommand("f del " + flowFilter.generateTCRemoveParams());
				flowFilter.removeObject();
			}

			runTcBatchCommand("c del " + flowClass.generateTCRemoveParams());
			flowClass.removeObject();
		}
	}

	private String getFlowDataDirectory() {
		// Flow files live in a flows subdirectory of the database directory, joined with the
		// platform file separator.
		return properties.getDbDirectory() + System.getProperty("file.separator") + "flows";
	}

	private String getFlowDataFilePrefix() {
		// Files are named flow_ plus the flow id, so flow 3 is stored as flow_3; loadFlowData
		// selects files by this prefix.
		return getFlowDataDirectory() + System.getProperty("file.separator") + "flow_";
	}

	@PostConstruct
	@Override
	public void initialize() throws Exception {
		lock.writeLock().lock();
		try {
			// Root qdiscs left from an earlier run are deleted first, because every setup below
			// adds its root with q add.
			removeRootQdisc(properties.getVirtualinterface());

			for (String intfName : properties.getInternalInterfaces()) {
				removeRootQdisc(intfName);
			}
				
			for (String intfName : properties.getExternalInterfaces()) {
				removeRootQdisc(intfName);
			}
			
			// Flushing the chain keeps the small-packet mark rules, which the interface setups
			// append with -A, from piling up across restarts.
			executeIpTables("-F SMALL-PACKETS -t mangle");
			
			// The virtual interface comes first because the internal and external setups name it
			// in their redirect filters.
			setVirtualInterface(properties.getVirtualinterface());

			for (String intfName : properties.getInternalInterfaces()) {
				addInternalInterface(intfName);
			}
				
			for (String intfName : properties.getExternalInterfaces()) {
				addExternalInterface(intfName);
			}

			loadFlowData();
		} finally {
			lock.writeLock().unlock();
		}

		messageDistributor.addMessageListener(GatewayFlowsList.class, new FlowUpdatesListener());

		super.initialize();

		messageQueue.postMessage(new FlowRequest(), 0, 172800, null, false);
	}

	/**
	 * Reads every flow_ file in the flows directory and registers the local flow ahead of the
	 * rest, because activateFlow reads the local flow's realm. When the directory does not exist
	 * it is created and nothing is loaded.
	 */
	private void loadFlowData() throws TCException, IOException, InvalidIPFormatException, BatchException {
		final File dbDirectory = new File(getFlowDataDirectory());
		if (dbDirectory.exists()) { // The database directory exists
			FlowDescriptor localFlow = null;
			final ArrayList<FlowDescriptor> flowList = new ArrayList<FlowDescriptor>();
			for (final File leaseFile : dbDirectory.listFiles()) {
				FlowDescriptor flow = null;
				if (leaseFile.getName().startsWith("flow_")) { // It's a flow description file
					flow = readFlowDescription(leaseFile);
					if (flow.isLocalFlow()) {
						localFlow = flow;
					} else {
						flowList.add(flow);
					}
				}
			}

			if (localFlow != null) {
				registerFlowDescriptor(localFlow);
			}

			for (final FlowDescriptor flow : flowList) {
				registerFlowDescriptor(flow);
			}

		} else { // The database directory does not exist
			dbDirectory.mkdirs();
		}
	}

	private FlowDescriptor readFlowDescription(final File leaseFile) throws FileNotFoundException, IOException {
		// Decodes one FlowDescriptor written by saveFlowDescription with java.beans XMLDecoder;
		// the decoder and the stream are closed even when decoding fails.
		final FileInputStream fis = new FileInputStream(leaseFile);
		try {
			final XMLDecoder decoder = new XMLDecoder(fis);
			try {
				return (FlowDescriptor) decoder.readObject();
			} finally {
				decoder.close();
			}
		} finally {
			fis.close();
		}
	}

	@SuppressWarnings("unused")
	private void rebuildFlows() {
		try {
			lockBatchExecution();
			try {
				for (final FlowDescriptor flowDesc : getFlowList()) {
					try {
						registerFlowDescriptor(flowDesc);
					}
					catch (final Exception e) {
						LOGGER.log(Level.SEVERE, "Error while rebuilding shaper queues", e);
					}
				}
			} finally {
				unlockBatchExecution();
			}
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	protected void removeLease(final Lease lease) throws IOException, BatchException {
		final ArrayList<TCFilter> leaseFiltersList = removeLeaseFilterList(lease.getMarkerId());
		if (leaseFiltersList == null) {
			return;
		}

		LOGGER.fine(String.format("Removing lease for IP %1$s", lease.getIp()));
		
		startTcBatch();
		try {
			for (final TCFilter leaseFilter : leaseFiltersList) {
				removeLeaseFilter(leaseFilter);
			}
		} finally {
			closeTcBatch();
		}
	}

	/**
	 * Deletes a lease filter with the classes it leaves empty.
	 */
	private void removeLeaseFilter(final TCFilter leaseFilter) throws IOException {
		runTcBatchCommand("f del " + leaseFilter.generateTCRemoveParams());
		final TCClass filterFlow = leaseFilter.getFlow();
		leaseFilter.removeObject();

		// When this was the class's last filter, the lease class is deleted, and its parent class
		// too if isLeafObject then reports it as a leaf.
		if (filterFlow.getFlowFilters().isEmpty()) {
			runTcBatchCommand("c del " + filterFlow.generateTCRemoveParams());
			TCClass parentClass = null;
			if (filterFlow.getParentObject() instanceof TCClass) {
				parentClass = (TCClass) filterFlow.getParentObject();
			}

			filterFlow.removeObject();

			if (parentClass.isLeafObject()) {
				runTcBatchCommand("c del " + parentClass.generateTCRemoveParams());
				parentClass.removeObject();
			}
		}
	}

	private void removeRootQdisc(final String intfName) throws IOException {
		// A failure whose message starts with "RTNETLINK answers:" is ignored, so an interface
		// with no root qdisc does not stop initialization; any other error propagates.
		try {
			executeTc("q del dev " + intfName + " root");
		} catch (final IOException ex) {
			if (!ex.getMessage().startsWith("RTNETLINK answers:")) {
				throw ex;
			}
		}
	}

	private void saveFlowDescription(final FlowDescriptor flowDesc) throws IOException {
		// Writes the descriptor as java.beans XML to flow_ plus its id, replacing that flow's
		// earlier file; the listener saves before it adds the -1 service entry.
		final FileOutputStream fos = new FileOutputStream(getFlowDataFilePrefix() + flowDesc.getFlowId());
		try {
			final XMLEncoder encoder = new XMLEncoder(fos);
			try {
				encoder.writeObject(flowDesc);
			} finally {
				encoder.close();
			}
		} finally {
			fos.close();
		}
	}

	private TCClass setupFlow(final String intfName, final TCQueue rootQueue, final Integer fromRealm, final Integer toRealm, final CBQFlowProperties flowProperties,
			TrafficDirection direction) throws IOException {
		final TCCBQClass flowClass = new TCCBQClass(rootQueue, direction, flowProperties);
		flowClass.getCbqFlowProperties().setBounded(true);
		runTcBatchCommand("c add " + flowClass.generateTCParams());

		final TCRouteFilter filter = new TCRouteFilter(rootQueue, flowClass, fromRealm, toRealm, 1);
		runTcBatchCommand("f add " + filter.generateTCParams());
		return flowClass;
	}

	private TCClass setupFlow(final String intfName, final TCQueue rootQueue, final Integer fromRealm, final Integer toRealm, final String flowSpeed,
			TrafficDirection direction) throws IOException {
		final TCCBQClass flowClass = new TCCBQClass(rootQueue, direction, new CBQFlowProperties(flowSpeed, flowSpeed, null));
		flowClass.getCbqFlowProperties().setBounded(true);
		runTcBatchCommand("c add " + flowClass.generateTCParams());

		final TCRouteFilter filter = new TCRouteFilter(rootQueue, flowClass, fromRealm, toRealm, 1);
		runTcBatchCommand("f add " + filter.generateTCParams());
		return flowClass;
	}

	@Override
	protected void setVirtualInterface(final String intfName) throws IOException, BatchException {
		this.virtualInterface = setupVirtualInterface(intfName);
	}

	private InterfaceModel setupVirtualInterface(final String intfName) throws IOException, BatchException {
		// A "Cannot find device" failure when bringing the link up is ignored; checkInterface
		// decides next, and its TCException is rethrown as an IOException.
		try {
			runtime.executeCommand("ip link set dev " + intfName + " up");
		} catch (final IOException ex) {
			if (!ex.getMessage().startsWith("Cannot find device")) {
				throw ex;
			}
		}
		
		try {
			interfaces.checkInterface(intfName);
		} catch (final TCException e) {
			throw new IOException(e);
		}

		LOGGER.fine(String.format("Initialize virtual interface %1$s", intfName));

		InterfaceModel intf = null;
		startTcBatch();
		try {
			// In one batch the interface is registered with a 1024mbit CBQ root and a 100kbit
			// default class (third field 10kbit) at priority 4.
			final TCCBQQueue rootQueue = new TCCBQQueue(intfName, _1GBIT);
			intf = new InterfaceModel(InterfaceType.Virtual, intfName);
			intf.setShaperQueue(rootQueue);
			registerInterface(intfName, intf);

			runTcBatchCommand("q add " + rootQueue.generateTCParams());

			final TCCBQClass defaultQueueClass = new TCCBQClass(rootQueue, TrafficDirection.DOWNLOAD, new CBQFlowProperties(_100KBIT, _100KBIT, "10kbit"));
			defaultQueueClass.getCbqFlowProperties().setPrio(4);

			intf.setRootQueue(rootQueue);
			runTcBatchCommand("c add " + defaultQueueClass.generateTCParams());
		} finally {
			closeTcBatch();
		}

		return intf;
	}

	/**
	 * Applies a complete flow list from the message distributor: flows in the message are
	 * registered and saved, local flows first, and known flows absent from the message are removed
	 * together with their files.
	 */
	class FlowUpdatesListener implements MessageListener {
		@Override
		public void beginProcessing() {
		}

		@Override
		public void endProcessing() {
		}

		@Override
		public void processMessage(final Object message) {
			if (message instanceof GatewayFlowsList) {
				try {
					final GatewayFlowsList flowList = (GatewayFlowsList) message;
					final ArrayList<FlowDescriptor> activeFlows = new ArrayList<FlowDescriptor>();

					final ArrayList<FlowDescriptor> orderedFlowList = new ArrayList<FlowDescriptor>(flowList.getFlowsList());
					// Local flows sort ahead of the others, and Collections.sort is stable, so the
					// rest keep their order: [peering, local, Internet] becomes [local, peering,
					// Internet].
					Collections.sort(orderedFlowList, new Comparator<FlowDescriptor>() {

						@Override
						public int compare(final FlowDescriptor o1, final FlowDescriptor o2) {
							if (o1.isLocalFlow() && !o2.isLocalFlow()) {
								return -1;
							}
							else if (o2.isLocalFlow() && !o1.isLocalFlow()) {
								return 1;
							}

							return 0;
						}
					});

					for (FlowDescriptor flowDesc : orderedFlowList) {
						// The descriptor returned by registerFlowDescriptor is the one tracked as
						// active, saved and given the -1 entry.
						flowDesc = registerFlowDescriptor(flowDesc);
						activeFlows.add(flowDesc);
						saveFlowDescription(flowDesc);
						if (flowDesc.isLocalFlow()) { // Local flow
							// Local flows get 512kbit both ways for service id -1 in memory;
							// addLease looks rates up by the lease's service id, so leases with
							// that id get this rate.
							flowDesc.getServiceFlowBandwith().put(-1L, new FlowBandwith("512kbit", "512kbit"));
						}
					}

					// Known flows missing from the message are removed and their stored files
					// deleted, so loadFlowData does not bring them back at the next start.
					final ArrayList<FlowDescriptor> currentFlows = getFlowList();
					currentFlows.removeAll(activeFlows);
					for (final FlowDescriptor flow : currentFlows) {
						removeFlowDescriptor(flow);
						new File(getFlowDataFilePrefix() + flow.getFlowId()).delete();
					}
				}
				catch (final Exception ex) {
					// A failure ends processing of this message with a log entry; flows handled
					// before it stay applied.
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
		}
	}

}
