/*
 * Keeps traffic-control shaping for a set of flows in step with active leases. Lease events from
 * the LeaseManager add or remove each lease on every registered flow. Registering a flow activates
 * it, installs its routes and attaches all active leases. Subclasses do the tc work through the
 * abstract flow and lease methods, and build per-row, per-flow, per-interface HFSC classes through
 * getFlowClass. One reentrant read-write lock guards all the maps; methods that change them take
 * the write lock or run under it, and nested calls re-acquire it. Filters and flow classes carry
 * remove listeners, so removing the tc object prunes the matching map entries.
 */
package com.braritro.powerpro.gateway.tc.flow;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.powerpro.agent.messaging.MessageDistributor;
import com.braritro.powerpro.gateway.iproute.IPRoute;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseEventListener;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCUtil;
import com.braritro.powerpro.gateway.tc.model.FlowClasses;
import com.braritro.powerpro.gateway.tc.model.HFSCClassDescriptor;
import com.braritro.powerpro.gateway.tc.model.InterfaceModel;
import com.braritro.powerpro.gateway.tc.model.TCClass;
import com.braritro.powerpro.gateway.tc.model.TCFilter;
import com.braritro.powerpro.gateway.tc.model.TCHFSCClass;
import com.braritro.powerpro.gateway.tc.model.TCObject;
import com.braritro.powerpro.gateway.tc.model.TCObjectRemoveListener;
import com.braritro.powerpro.gateway.tc.model.TCQueue;
import com.braritro.powerpro.gateway.tc.model.TrafficDirection;
import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.lan.mserver.FlowDescriptor;
import com.braritro.powerpro.lan.mserver.FlowNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

/**
 * Traffic Controller Flow = group of Leases that share same limits 
 */
public abstract class TCFlow extends TCUtil implements LeaseEventListener{

	/**
	 * Reentrant, so a method holding the write lock can call other locking methods of this class,
	 * and can take the read lock as well.
	 */
	protected ReadWriteLock lock = new ReentrantReadWriteLock();
	
	private static final Logger LOGGER = Logger.getLogger(TCFlow.class.getName());
	
	@Inject
	private IPRoute ipRoute; 
	
	@Inject
	protected MessageDistributor messageDistributor;
	
	@Inject
	protected LeaseManager leaseManager;

	/**
	 * Registered flows keyed by flow id. getFlowList snapshots the values, so addLease applies a
	 * lease to every flow in here.
	 */
	private HashMap<Integer, FlowDescriptor> flowMap = new HashMap<Integer, FlowDescriptor>();

	/**
	 * Id of the flow whose isLocalFlow was true at its last registration. getLocalFlow supplies
	 * that flow's realm for lease routes.
	 */
	private Integer localFlowId = null;

	/**
	 * Row identifier to the leases active on that row, parents and children alike. Lists are
	 * created on demand by getRowLeasesList and are never removed.
	 */
	private HashMap<String, ArrayList<Lease>> activeLeaseMap = new HashMap<String, ArrayList<Lease>>();
	/**
	 * Only parent leases (no parent lease id) are put here, at most one per MAC, so a new parent
	 * for a MAC displaces the old one.
	 */
	private HashMap<String, Lease> activeLeaseByMac = new HashMap<String, Lease>();

	/**
	 * Lease marker id to the filters registered for it. An entry's list shrinks through
	 * TCFilterRemoveListener but stays in the map until removeLeaseFilterList.
	 */
	private HashMap<Long, ArrayList<TCFilter>> leaseFiltersMap = new HashMap<Long, ArrayList<TCFilter>>();

	/**
	 * Row identifier, then flow, then interface name, to that interface's classes. Index 0 is the
	 * lower HFSC class and later entries are its children (see getFlowClass). The download map
	 * below has the same shape.
	 */
	private HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>> uploadRowClasses = new HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>>();
	private HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>> downloadRowClasses = new HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>>();
	private HashMap<FlowDescriptor, FlowClasses> flowClassesMap = new HashMap<FlowDescriptor, FlowClasses>();
	
	private HashMap<String, InterfaceModel> interfacesMap = new HashMap<String, InterfaceModel>();
	
	/**
	 * Called from a class's remove listener; the class is pruned from both direction maps because
	 * the listener does not know which one holds it.
	 */
	private void removeRowFlowInfo(TCClass tcClass, String rowidentifier) {
		lock.writeLock().lock();
		try{
			removeRowFlowInfo(tcClass, uploadRowClasses, rowidentifier);
			removeRowFlowInfo(tcClass, downloadRowClasses, rowidentifier);
		}finally{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes the class, then drops each level that became empty, innermost first. So a row
	 * disappears from getActiveRowIdentifiers once its last class in this direction is gone.
	 * Missing levels simply end the walk.
	 */
	private void removeRowFlowInfo(TCClass tcClass, HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>> rowClassesMap, String rowIdentifier) {
		HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>> flowClassMap = rowClassesMap.get(rowIdentifier);
		if (flowClassMap == null) {
			return;
		}
		
		HashMap<String, ArrayList<TCClass>> interfaceClassMap = flowClassMap.get(tcClass.getFlowDescription());
		if (interfaceClassMap == null) {
			return;
		}
		
		ArrayList<TCClass> classList = interfaceClassMap.get(tcClass.getParentQueue().getIntfName());
		if (classList != null) {
			classList.remove(tcClass);
			if (classList.isEmpty()){
				interfaceClassMap.remove(tcClass.getParentQueue().getIntfName());
			}
		}
		
		if (interfaceClassMap.isEmpty()){
			flowClassMap.remove(tcClass.getFlowDescription());
		}
		
		if (flowClassMap.isEmpty()){
			rowClassesMap.remove(rowIdentifier);
		}
	}

	private void removeLeaseFilterObject(Long leaseId, TCObject object) {
		lock.writeLock().lock();
		try{
			if (leaseFiltersMap.containsKey(leaseId)){
				leaseFiltersMap.get(leaseId).remove(object);
			}
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	public void registerInterface(String name, InterfaceModel model){
		lock.writeLock().lock();
		try{
			interfacesMap.put(name, model);
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	public InterfaceModel unregisterInterface(String name){
		lock.writeLock().lock();
		try{
			return interfacesMap.remove(name);
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a copy of the map, so callers can iterate without holding the lock; the
	 * InterfaceModel values are shared.
	 */
	public HashMap<String, InterfaceModel> getInterfacesMap(){
		lock.readLock().lock();
		try{
			return new HashMap<String, InterfaceModel>(interfacesMap);
		}finally{
			lock.readLock().unlock();
		}
	}
	
	protected TCFlow(){
	}
	
	@Override
	public void activated(ArrayList<Lease> leases){
		LOGGER.info("Initializing traffic shapers");
		try {
			lockBatchExecution();
			try {
				
				for (Lease lease : leases) {
					activated(lease);
				}
				
			} finally {
				unlockBatchExecution();
			}
			LOGGER.info("Traffic shapers are now initialized");
		} 
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	@Override
	public void activated(Lease lease) {
		// Exceptions from shaping or routing are logged, not thrown, so a failing lease does not
		// stop the lease manager's event delivery. The lease may still be recorded on its row.
		lock.writeLock().lock();
		try {
			Lease activeLease = null;
			
			/*
			 * get the current list of leases from this row
			 */
			ArrayList<Lease> rowLeases = getRowLeasesList(lease);
			/*
			 * check if this lease was already activated
			 */

			
			if (rowLeases.contains(lease)) {
				// A lease already on the row, child or parent, with or without route networks, is
				// shaped and routed already.
				return;
			}
			
			/*
			 * for parent lease remove the all other leases related to the same MAC 
			 */
			if (lease.getParentLeaseId() == null){
				// A parent lease replaces any earlier parent with the same MAC. For example, a MAC
				// moving from row A to row B is taken off A's list and unshaped before the new
				// lease is added to B.
				activeLease = activeLeaseByMac.get(lease.getMac());
				if (activeLease != null){
					if (rowLeases.contains(activeLease)){
						rowLeases.remove(activeLease);
						removeLease(activeLease);
						activeLease = null;
					}
					else{
						// The old lease leaves its own row, so its later release finds nothing
						getRowLeasesList(activeLease).remove(activeLease);
						removeLease(activeLease);
						activeLease = null;
					}
				}
				
				// Child leases skip this step, so several children can share a MAC without
				// displacing each other.
				activeLeaseByMac.put(lease.getMac(), lease);
			}
			
			
			// The lease goes on the row before addLease runs. A retry of activated for the same
			// lease then returns early even if shaping failed.
			rowLeases.add(lease);
			
			LOGGER.fine(String.format("Register lease for MAC %1$s and IP %2$s", lease.getMac(), lease.getIp()));
			addLease(lease);
			registerLeaseNetworks(lease);
			
		} catch (InvalidIPFormatException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (TCException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (BatchException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} finally {
			lock.writeLock().unlock();
		}
		
	}

	/**
	 * Get-or-create: on a miss, an empty list is stored and the loop returns it on the next pass.
	 * The list returned is the live one, not a copy, so callers change the row directly.
	 */
	public ArrayList<Lease> getRowLeasesList(Lease lease) {
		lock.writeLock().lock();
		try {
			while (true){
				ArrayList<Lease> rowLeases = activeLeaseMap.get(lease.getRowIdentifier());
				if (rowLeases != null) {
					return rowLeases;
				}
				
		
				/*
				 * create a new list of leases for this row
				 */
				activeLeaseMap.put(lease.getRowIdentifier(), new ArrayList<Lease>());
			}
		}
		finally{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Routes each of the lease's route networks to the lease IP in the local flow's realm. Route
	 * errors are logged only, so shaping stays in place even when routing fails.
	 */
	private void registerLeaseNetworks(Lease lease) {
		HashMap<FlowNetwork, String> networks = new HashMap<FlowNetwork, String>();
		for (FlowNetwork network : lease.getRouteNetworks()){
			networks.put(network, lease.getIp());
		}
		
		if (!networks.isEmpty()){
			
			try {
				ipRoute.addRoutes(networks, getLocalFlow().getRealm());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, String.format("Error while adding route for leas with MAC %1$s and IP %2$s", lease.getMac(), lease.getIp()), e);
			}
		}
	}
	
	/******************************************************************************************
	 * flow activation abstracts
	 ******************************************************************************************/
	protected abstract void activateFlow(FlowDescriptor flow)  throws TCException, IOException, BatchException;
	/**
	 * An empty network map is given a single null-to-null entry before addRoutes. The entry is put
	 * into the flow's own map, so deactivateFlowIpRoutes later passes that null key to
	 * removeRoutes.
	 */
	private void activateFlowIpRoutes(FlowDescriptor flow) throws IOException, BatchException {
		if (flow.getFlowNetworks().isEmpty()){
			flow.getFlowNetworks().put(null, null);
		}
		ipRoute.addRoutes(flow.getFlowNetworks(), flow.getRealm());
	}
	
	/**
	 * Implemented by subclasses; nothing in this class calls it.
	 */
	protected abstract void addExternalInterface(String intfName) throws IOException, TCException, BatchException;
	
	/**
	 * Unlike registerFlowDescriptor, only records the flow and activates nothing.
	 */
	protected void addFlowDescrption(FlowDescriptor flow) {
		lock.writeLock().lock();
		try{
			flowMap.put(flow.getFlowId(), flow);
		}finally{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Implemented by subclasses; nothing in this class calls it.
	 */
	protected abstract void addInternalInterface(String intfName) throws TCException, IOException, BatchException;

	/***************************************************************************************************************
	 * Lease activation abstracts
	 ***************************************************************************************************************/
	protected abstract void addLease(FlowDescriptor flow,Lease lease) throws InvalidIPFormatException, TCException, IOException, BatchException;
	
	/**
	 * Applies the lease to each registered flow in turn. An exception stops the loop, leaving
	 * later flows without the lease.
	 */
	private void addLease(Lease lease) throws InvalidIPFormatException, TCException, IOException, BatchException{
		for (FlowDescriptor fd : getFlowList()){
			addLease(fd, lease);
		}
	}
	
	/************************************************************************************************************************
	 * Attach active leases 
	 ************************************************************************************************************************/
	
	private void attachActiveLeases(FlowDescriptor flow) throws InvalidIPFormatException, TCException, IOException, BatchException {
		
		// Runs from registerFlowDescriptor under the write lock. It walks the parent leases in
		// activeLeaseByMac, and takes each one's children from the LeaseManager rather than from
		// activeLeaseMap.
		lockBatchExecution();
		try{
		
			for (Lease activeLease : activeLeaseByMac.values()){
				
				/*
				 * refresh the lease stamp before attaching the lease
				 */
				leaseManager.updateLeaseStamp(activeLease.getMarkerId());
				
				addLease(flow, activeLease);
				
				for (Long childLeaseId : leaseManager.getChildLeases(activeLease.getMarkerId())){
					Lease childLease = leaseManager.getLeaseByLeaseId(childLeaseId);
					addLease(flow, childLease);
				}
			}
		}finally{
			unlockBatchExecution();
		}
	}
	
	/*************************************************************************************************************
	 * changes lease 
	 *************************************************************************************************************/
	
	protected abstract void changeLease(Lease oldLease, Lease newLease)
			throws InvalidIPFormatException, TCException, IOException, BatchException;
	
	/**
	 * Called from removeFlowDescriptor after the flow has left flowMap, and before its routes are
	 * removed.
	 */
	protected abstract void deactivateFlow(FlowDescriptor flow) throws IOException, BatchException;
	
	/**
	 * Removes every network key of the flow, including the null key added by activateFlowIpRoutes
	 * for a flow with no networks.
	 */
	private void deactivateFlowIpRoutes(FlowDescriptor flow) throws IOException, BatchException {
		ipRoute.removeRoutes(new ArrayList<FlowNetwork>(flow.getFlowNetworks().keySet()), flow.getRealm());
	}

	/**
	 * Rows that hold flow classes in either direction. It takes no lock, so callers must hold it.
	 */
	private HashSet<String> getActiveRowIdentifiers(){
		HashSet<String> rowIdentifiers = new HashSet<String>(downloadRowClasses.keySet());
		rowIdentifiers.addAll(uploadRowClasses.keySet());
		return rowIdentifiers;
	}
	
	/**
	 * Only leases on rows that currently have flow classes are visited. Filter lists are copied
	 * under the read lock, and the callback runs after the unlock, so it may lock this object
	 * itself. Results are keyed by marker id, so a later lease with the same id replaces an
	 * earlier one.
	 */
	public void processLeases(LeaseProcessInterface process) {
		HashMap<Long, ArrayList<TCFilter>> processMap = new HashMap<Long, ArrayList<TCFilter>>();
		lock.readLock().lock();
		try{
			HashSet<String> rowIdentifiers = getActiveRowIdentifiers();
			for (String rowId : rowIdentifiers){
				ArrayList<Lease> leasesList = getLeasesByRowIdentifier(rowId);
				for (Lease lease : leasesList){
					ArrayList<TCFilter> filterList = getLeaseFilters(lease.getMarkerId());
					processMap.put(lease.getMarkerId(), filterList);
				}
			}
		}finally{
			lock.readLock().unlock();
		}
		
		for (Long markerId : processMap.keySet()){
			ArrayList<TCFilter> filterList = processMap.get(markerId);
			for (TCFilter filter : filterList){
				TCClass tcClass = filter.getFlow();
				process.processClass(markerId, tcClass);
			}
		}
	}
	
	/*********************************
	 * flow classes
	 *********************************/
	
	/************************************************************************
	 * Flow has 2 levels:                                     child
	 * 1st level is per interface, for example eth0 has same child in flow 1 and flow n (child eth0)
	 * 2nd level is per flow, children of eth0 from flow 1 and flow n are different 
	 * @throws IOException ***********************************************************************************************************/
	protected TCClass getFlowClass(HFSCClassDescriptor hfscDescriptor, String rowIdentifier, FlowDescriptor fd, TCQueue parentQueue, TrafficDirection direction, String intfName) throws IOException {
		// On the first call for a row, flow and interface, a lower HFSC class is created under
		// parentQueue and stored at index 0. Every call then creates a new class under index 0 and
		// returns it. For example, the first call for eth0 issues two "c add" commands and leaves
		// the list at size 2; the second issues one and leaves it at 3.
		lock.writeLock().lock();
		try{
			HashMap<String, HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>> rowClassesMap = null;
			switch (direction){
			case UPLOAD:
				rowClassesMap = uploadRowClasses;
				break;
			case DOWNLOAD:
				rowClassesMap = downloadRowClasses;
				break;
			default:
				break;
			}
			
			TCHFSCClass hfscClass = null;
			
			HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>> flowClassMap = null;
			HashMap<String, ArrayList<TCClass>> interfaceFlowClassesMap = null;
			
			// Get-or-create for the row and flow levels: a missing map is inserted and the loop
			// looks again.
			while (true) {
				flowClassMap = rowClassesMap.get(rowIdentifier);
				if (flowClassMap == null){
					rowClassesMap.put(rowIdentifier, new HashMap<FlowDescriptor, HashMap<String, ArrayList<TCClass>>>());
					continue;
				}
				interfaceFlowClassesMap = flowClassMap.get(fd);
				if (interfaceFlowClassesMap != null) {
					break;
				}
				flowClassMap.put(fd, new HashMap<String, ArrayList<TCClass>>());
			}
	
			ArrayList<TCClass> flowClassList = interfaceFlowClassesMap.get(intfName);
			
			TCObject parentObject = null;
			
			// An empty list here can remain after a listener pruned all of its classes, so the
			// lower class is rebuilt.
			if (flowClassList == null || flowClassList.isEmpty()){
				flowClassList = new ArrayList<TCClass>();
				interfaceFlowClassesMap.put(intfName, flowClassList);
				
				/*
				 * the first class that we need to create here is a lower HFSC class 
				 */
				hfscClass = new TCHFSCClass(parentQueue, direction);
				hfscClass.setHfscParams(hfscDescriptor);
				hfscClass.setFlowDescription(fd);
				hfscClass.setDirection(direction);
				flowClassList.add(hfscClass);
				hfscClass.addRemoveListener(new FlowClassRemoveListener(rowIdentifier));
				runTcBatchCommand(new StringBuilder("c add ").append(hfscClass.generateTCParams()).toString());
				parentObject = hfscClass;
			}
			else{
				parentObject = flowClassList.get(0);
			}
			
			hfscClass = new TCHFSCClass(parentObject, direction);
			hfscClass.setHfscParams(hfscDescriptor);
			hfscClass.setFlowDescription(fd);
			hfscClass.setDirection(direction);
			flowClassList.add(hfscClass);
			hfscClass.addRemoveListener(new FlowClassRemoveListener(rowIdentifier));
			runTcBatchCommand(new StringBuilder("c add ").append(hfscClass.generateTCParams()).toString());
			return hfscClass;
		}finally{
			lock.writeLock().unlock();
		}
	
	}
	
	/**
	 * Get-or-create, with the same insert-then-reread loop as getRowLeasesList.
	 */
	protected FlowClasses getFlowClasses(FlowDescriptor flow) {
		lock.writeLock().lock();
		try{
			while (true){
				FlowClasses result = flowClassesMap.get(flow);
				if (result != null) {
					return result;
				}
				flowClassesMap.put(flow, new FlowClasses());
			}
		}finally{
			lock.writeLock().unlock();
		}
	
	}
	
	public HashMap<FlowDescriptor, FlowClasses> getFlowClassesMap(){
		lock.readLock().lock();
		try{
			return new HashMap<FlowDescriptor, FlowClasses>(flowClassesMap);
		}finally{
			lock.readLock().unlock();
		}
	}
	
	protected ArrayList<FlowDescriptor> getFlowList() {
		lock.readLock().lock();
		try{
			return new ArrayList<FlowDescriptor>(flowMap.values());
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Takes no lock and returns a copy, so callers hold the lock and may iterate the result
	 * freely.
	 */
	private ArrayList<TCFilter> getLeaseFilters(Long leaseId){
		if (leaseFiltersMap.containsKey(leaseId)){
			return new ArrayList<TCFilter>(leaseFiltersMap.get(leaseId));
		}
		return new ArrayList<TCFilter>();
	}
	
	private ArrayList<Lease> getLeasesByRowIdentifier(String rowIdentifier) {
		lock.readLock().lock();
		try{
			ArrayList<Lease> result = new ArrayList<Lease>();
			if (activeLeaseMap.containsKey(rowIdentifier)){
				result.addAll(activeLeaseMap.get(rowIdentifier));
			}
			return result;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	protected FlowDescriptor getLocalFlow(){
		lock.readLock().lock();
		try{
			return localFlowId != null ? flowMap.get(localFlowId) : null;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	@PostConstruct
	public void initialize() throws Exception{
		
		leaseManager.addListener(this);
	}
	
	/**
	 * A new flow id is stored, stamped with the current time, activated, routed and given all
	 * active leases. For a known id, the old flow is removed first and the method calls itself.
	 * flowMap then lacks the id, so the second pass takes the new-flow path. localFlowId is set
	 * before activation so getLocalFlow already sees this flow.
	 */
	public FlowDescriptor registerFlowDescriptor(FlowDescriptor flow) throws InvalidIPFormatException, TCException, IOException, BatchException {
		lock.writeLock().lock();
		try{
			FlowDescriptor oldFlow = flowMap.get(flow.getFlowId());
			if (oldFlow == null){
				flowMap.put(flow.getFlowId(), flow);
				flow.setMarker(System.currentTimeMillis());
			}
			
			if (flow.isLocalFlow()) {
				localFlowId = flow.getFlowId();
			}
			
			if (oldFlow == null) {
				
				LOGGER.fine(String.format("Activate new flow %1$s", flow.getName()));
				activateFlow(flow);
				activateFlowIpRoutes(flow);
				attachActiveLeases(flow);
				
			}
			else{
				LOGGER.fine(String.format("Update existing flow %1$s", flow.getName()));
				removeFlowDescriptor(oldFlow);
				registerFlowDescriptor(flow);
			}
			
			return flow;
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Get-or-create of the lease's list. The filter gets a listener bound to this lease id, so its
	 * removal drops it from this list.
	 */
	protected void registerLeaseFilter(Long leaseId, TCFilter filter) {
		lock.writeLock().lock();
		try{
			ArrayList<TCFilter> leaseFiltersList = null;
	
			while (leaseFiltersList == null){
				leaseFiltersList = leaseFiltersMap.get(leaseId);
				if (leaseFiltersList == null){
					leaseFiltersMap.put(leaseId, new ArrayList<TCFilter>());
				}
			}
			
			filter.addRemoveListener(new TCFilterRemoveListener(leaseId));
			
			leaseFiltersList.add(filter);
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public void released(Lease lease) {
		lock.writeLock().lock();
		try {
			ArrayList<Lease> rowLeases = null;
			
			if (lease.getParentLeaseId() == null && !activeLeaseByMac.containsKey(lease.getMac())){
				return;
			}
			
				
			rowLeases = activeLeaseMap.get(lease.getRowIdentifier());

			if (rowLeases == null) {
				return;
			}

			if (rowLeases.contains(lease)) {
				removeLease(lease);
				rowLeases.remove(lease);
				
				try {
					// The route removal mirrors registerLeaseNetworks. Its errors are logged only,
					// so the lease stays unshaped and off the row even if routing fails.
					ipRoute.removeRoutes(lease.getRouteNetworks(), getLocalFlow().getRealm());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, String.format("Error while adding route for leas with MAC %1$s and IP %2$s", lease.getMac(), lease.getIp()), e);
				}
				if (lease.getParentLeaseId() == null) {
					activeLeaseByMac.remove(lease.getMac());
				}
				
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		} catch (BatchException e) {
			LOGGER.log(Level.SEVERE, lease.toString(), e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	protected FlowClasses removeFlowClasses(FlowDescriptor flow){
		lock.writeLock().lock();
		try{
			return flowClassesMap.remove(flow);
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Looks the flow up by id and uses the stored instance, so a caller may pass a different
	 * descriptor with the same id. An unknown id does nothing.
	 */
	public void removeFlowDescriptor(FlowDescriptor flow) throws IOException, BatchException{
		lock.writeLock().lock();
		try{
			flow = flowMap.remove(flow.getFlowId());
			if (flow != null) {
				
				LOGGER.fine(new StringBuilder("Deactivating flow ").append(flow.getName()).toString());
				
				deactivateFlow(flow);
				deactivateFlowIpRoutes(flow);
			}
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Called from activated to drop a displaced lease, and from released before the lease leaves
	 * its row list.
	 */
	protected abstract void removeLease(Lease lease) throws IOException, BatchException;
	
	/**
	 * Returns the lease's filter list, or null if it has none.
	 */
	protected ArrayList<TCFilter> removeLeaseFilterList(Long leaseId){
		lock.writeLock().lock();
		try{
			return leaseFiltersMap.remove(leaseId);
		}finally{
			lock.writeLock().unlock();
		}		
	}

	/**
	 * Implemented by subclasses; nothing in this class calls it.
	 */
	protected abstract void setVirtualInterface(String intfName) throws Exception;

	/**
	 * Each flow class created by getFlowClass carries one, bound to its row, so removing the class
	 * prunes it from the row maps.
	 */
	protected class FlowClassRemoveListener implements TCObjectRemoveListener {

		private String rowIdentifier;

		FlowClassRemoveListener(String rowIdentifier){
			this.rowIdentifier = rowIdentifier;
		}
		
		@Override
		public void objectRemoved(TCObject object) {
			removeRowFlowInfo((TCClass) object, this.rowIdentifier);
		}
	}
	
	class TCFilterRemoveListener implements TCObjectRemoveListener{

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TCFilterRemoveListener other = (TCFilterRemoveListener) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (leaseId == null) {
				if (other.leaseId != null)
					return false;
			} else if (!leaseId.equals(other.leaseId))
				return false;
			return true;
		}

		private TCFlow getOuterType() {
			return TCFlow.this;
		}

		/**
		 * Built from the same two fields as equals, so equal listeners hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((leaseId == null) ? 0 : leaseId.hashCode());
			return result;
		}

		private Long leaseId;
		
		TCFilterRemoveListener(Long leaseId){
			this.leaseId=leaseId;
		}
		
		@Override
		public void objectRemoved(TCObject object) {
			// Acts only on filters; any other TCObject passed in is ignored.
			if (object instanceof TCFilter){
				TCFlow.this.removeLeaseFilterObject(leaseId, object);
			}
		}
		
	}
}
