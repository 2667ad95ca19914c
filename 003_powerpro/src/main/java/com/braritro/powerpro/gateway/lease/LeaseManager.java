/*
 * Keeps the gateway's table of active leases, indexed by MAC, IP, marker id and row identifier,
 * with parent-to-child links for leases generated from routed subnetworks. Server packets arrive
 * through the inner message listeners, which call registerLease; that resolves clashes with
 * existing leases and then calls activate or release. Both calls notify every LeaseEventListener,
 * the manager included, and the manager's own activated and released callbacks are what change the
 * indexes. One background thread releases expired leases each minute, and another writes queued
 * leases to XML files in batches. start must finish before registerLease proceeds, and notifying
 * code takes the listener-list monitor before the read-write lock.
 */
package com.braritro.powerpro.gateway.lease;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.agent.messaging.ConnectionListener;
import com.braritro.powerpro.agent.messaging.MessageDistributor;
import com.braritro.powerpro.agent.messaging.MessageListener;
import com.braritro.powerpro.agent.messaging.MessagingAgent;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.DynamicLeaseUpdate;
import com.braritro.powerpro.lan.mserver.FlowNetwork;
import com.braritro.powerpro.lan.mserver.LeaseActivatedNotification;
import com.braritro.powerpro.lan.mserver.LeaseChangePacket;
import com.braritro.powerpro.lan.mserver.LeaseDetails;
import com.braritro.powerpro.lan.mserver.LeaseServiceChange;
import com.braritro.powerpro.lan.mserver.LeaseStatePacket;
import com.braritro.powerpro.lan.mserver.LeaseStateResponse;
import com.braritro.powerpro.lan.mserver.LeaseStopPacket;
import com.braritro.powerpro.lan.mserver.LeaseUpdateRequest;
import com.braritro.powerpro.lan.mserver.StaticLeaseUpdate;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.picocontainer.annotations.Inject;

/**
 * Also registers itself as a LeaseEventListener, so its own activated and released callbacks keep
 * the index maps in step with every activation and release.
 */
public class LeaseManager implements LeaseEventListener {

    /**
     * Set only by stop. On its next wake the write thread takes the whole queue, writes it, and
     * then leaves its loop.
     */
    private boolean forcedWrite = false;

    /**
     * Persists leases in batches, so each activation or release only adds to leaseWriteQueue and
     * does no file I/O itself.
     */
    class LeaseWriteThread extends Thread {

        /**
         * 10 × 60 × 1000 = 600,000 ms, the longest the thread waits between checks of the queue.
         */
        private static final long TEN_MINUTES = 10 * 60 * 1000;
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, the age the oldest unwritten update must pass before
         * a normal batch is written.
         */
        private static final long SIX_HOURS = 6 * 60 * 60 * 1000;

        LeaseWriteThread(ThreadGroup threadGroup) {
            super(threadGroup, "Lease write thread");
        }

        @Override
        public void run() {
            while (!isInterrupted() && !forcedWrite) {
                HashSet<Lease> writeQueue = new HashSet<Lease>();
                synchronized (leaseWriteQueue) {
                    try {
                        // Only stop notifies this monitor; queueing a lease does not, so outside
                        // shutdown the thread wakes by timeout every ten minutes.
                        leaseWriteQueue.wait(TEN_MINUTES);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the thread without writing what is still queued.
                        return;
                    }
                    if (forcedWrite) {
                        writeQueue.addAll(leaseWriteQueue.values());
                        leaseWriteQueue.clear();
                    } else if (firstLeaseUpdate != null && (System.currentTimeMillis() - firstLeaseUpdate) > SIX_HOURS) {
                        writeQueue.addAll(leaseWriteQueue.values());
                        leaseWriteQueue.clear();
                        firstLeaseUpdate = null;
                    }
                }
                // Files are written after the queue monitor is released, so threads queueing
                // leases are not held up by disk I/O.
                for (Lease lease : writeQueue) {
                    try {
                        writeLease(lease);
                    } catch (IOException ex) {
                        // One failing file does not stop the rest of the batch. That lease has
                        // already left the queue, so it is written again only when it is queued
                        // anew.
                        LOGGER.log(Level.SEVERE, String.format("Error while writing lease file for mac %1$s", lease.getMac()), ex);
                    }
                }
            }
        }

        private void writeLease(Lease lease) throws IOException {
            FileOutputStream fos;
            XMLEncoder xmlEncoder;

            // The file name is the prefix, the MAC in upper case, and ".xml", giving
            // "<db>/leases/lease_<MAC>.xml". One file per MAC, overwritten on each write.
            String fileName = getLeaseFileNamePrefix() + lease.getMac().toUpperCase() + ".xml";
            File leaseDirectory = new File(getLeaseDirectoryName()).getCanonicalFile();
            File leaseFile = new File(fileName).getCanonicalFile();
            // Both paths are canonical, so a MAC holding separators or ".." that would resolve
            // outside the lease directory is refused with an IOException instead of being written.
            if (!leaseDirectory.equals(leaseFile.getParentFile())) {
                throw new IOException(String.format("Lease file for mac %1$s is not inside the lease directory", lease.getMac()));
            }
            fos = new FileOutputStream(leaseFile);
            try {
                // XMLEncoder serialises the lease's bean properties. The nested finally blocks
                // close the encoder and then the stream even when writeObject throws.
                xmlEncoder = new XMLEncoder(fos);
                try {
                    xmlEncoder.writeObject(lease);
                    xmlEncoder.flush();
                } finally {
                    xmlEncoder.close();
                    fos.flush();;
                }
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Releases leases whose validity has lapsed, including those that expire without any packet
     * from the server.
     */
    class LeaseExpireThread extends Thread {

        private static final long ONE_MINUTE = 60 * 1000;

        LeaseExpireThread(ThreadGroup threadGroup) {
            super(threadGroup, "Lease expire thread");
        }

        @Override
        public void run() {
            // Runs until an interrupt arrives during the sleep, which stop sends after the write
            // thread has finished.
            for(;;) {
                ArrayList<Lease> leasesToRelease = new ArrayList<Lease>();
                // Only collects under the read lock. release needs the write lock, and a
                // ReentrantReadWriteLock cannot upgrade a held read lock, so releasing inside this
                // block would block forever.
                lock.readLock().lock();
                try {
                    for (Lease lease : activeLeasesMap.values()) {
                        if (!lease.isValid()) {
                            leasesToRelease.add(lease);
                        }
                    }
                } finally {
                    lock.readLock().unlock();
                }

                // Released one by one outside the lock. Each release also releases that lease's
                // child leases.
                for (Lease lease : leasesToRelease) {
                    release(lease);
                }
                try {
                    // Checked once a minute, so a lease can stay active up to about a minute past
                    // its timeout.
                    sleep(ONE_MINUTE);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            
        }
    }
    /**
     * Listeners notified on activation, release and state requests. Its monitor also serialises
     * those notifications, and it is taken before the read-write lock.
     */
    private final ArrayList<LeaseEventListener> leaseListeners = new ArrayList<LeaseEventListener>();

    /**
     * Null is ignored. Listeners are inserted at the front, so the newest is notified first, and
     * any listener added after start runs before the manager's own bookkeeping.
     */
    public void addListener(LeaseEventListener listener) {
        if (listener != null) {
            synchronized (leaseListeners) {
                leaseListeners.add(0, listener);
                // The new listener is handed every active top-level lease and then each one's
                // children, so it starts in step with the current state and no lease activated
                // meanwhile reaches it twice.
                leaseListenerAdded(listener);
            }
        }
    }

    /**
     * Waits on the same monitor, so removal cannot happen in the middle of a notification loop.
     * Removing a listener that is not registered changes nothing.
     */
    public void removeListener(LeaseEventListener listener) {
        synchronized (leaseListeners) {
            leaseListeners.remove(listener);
        }

    }
    private static final Logger LOGGER = Logger.getLogger(LeaseManager.class.getName());
    /**
     * Top-level active leases keyed by upper-case MAC. Child leases are never put here.
     */
    private HashMap<String, Lease> activeLeasesMap = new HashMap<String, Lease>();
    /**
     * Every indexed lease, top-level and child, keyed by marker id. getLeaseByLeaseId and
     * updateLeaseStamp read this map.
     */
    private HashMap<Long, Lease> leaseByIdMap = new HashMap<Long, Lease>();
    /**
     * Top-level leases keyed by IP string, used to free an address before another MAC takes it.
     */
    private HashMap<String, Lease> leaseByIpMap = new HashMap<String, Lease>();
    /**
     * Parent marker id to its child marker ids. An entry is removed once its last child is
     * removed.
     */
    private HashMap<Long, ArrayList<Long>> childLeasesMap = new HashMap<Long, ArrayList<Long>>();
    /**
     * Row identifier to the marker ids indexed under it. Released ids are removed from the list,
     * but an emptied list stays in the map.
     */
    private HashMap<String, ArrayList<Long>> leaseByRowIdentifier = new HashMap<String, ArrayList<Long>>();
    /**
     * Guards the five index maps above. Both the write lock and the listener monitor are
     * reentrant, which lets release and registerLease call themselves while holding them.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    @Inject
    private ServerProperties properties;
    /**
     * Source of locally generated negative marker ids, counting down: the first is -1, the next
     * -2. Leases with negative markers are never written to disk or reported in
     * LeaseUpdateRequest.
     */
    private static long mmarker = -1;
    private LeaseExpireThread expireThread;
    @Inject
    private MessageQueue messageQueue;
    @Inject
    private MessagingAgent messagingAgent;
    @Inject
    private ThreadGroup threadGroup;
    @Inject
    private MessageDistributor messageDistributor;

    /**
     * The manager's own listener callback, called from activate with the new Lease object activate
     * built for it. That object, not activate's argument, becomes the indexed one.
     */
    @Override
    public void activated(Lease lease) {
        lock.writeLock().lock();
        try {
            leaseByIdMap.put(lease.getMarkerId(), lease);
            ArrayList<Long> rowLeases = leaseByRowIdentifier.get(lease.getRowIdentifier());
            if (rowLeases == null) {
                rowLeases = new ArrayList<Long>();
                leaseByRowIdentifier.put(lease.getRowIdentifier(), rowLeases);
            }
            rowLeases.add(lease.getMarkerId());

            // Child leases stop after the id and row indexes, so MAC and IP lookups always find
            // the top-level lease.
            if (lease.getParentLeaseId() != null) {
                return;
            }
            activeLeasesMap.put(lease.getMac(), lease);
            leaseByIpMap.put(lease.getIp(), lease);
            LeaseActivatedNotification notification = new LeaseActivatedNotification(lease.getRowIdentifier(), lease.getMac());
            try {
                // 48 × 60 × 60 = 172,800, the seconds in two days. A failed post is only logged,
                // so indexing and persistence still happen.
                messageQueue.postMessage(notification, 0, 48 * 60 * 60, null, false);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
            try {
                // Only queues the lease for the write thread. Leases with negative markers and
                // leases read during loading are skipped there.
                writeLease(lease);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, lease.toString(), ex);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private String getLeaseDirectoryName() {
        return properties.getDbDirectory() + System.getProperty("file.separator") + "leases";
    }

    /**
     * loadActiveLeases selects files by the "lease_" part of this prefix.
     */
    private String getLeaseFileNamePrefix() {
        return getLeaseDirectoryName() + System.getProperty("file.separator") + "lease_";
    }
    /**
     * True only while loadActiveLeases activates leases read from disk, so writeLease does not
     * queue them to be written straight back.
     */
    private boolean loading = false;

    /**
     * Reads every lease file, keeps those still valid, and activates them, each MAC and each IP at
     * most once. If the directory is absent it is created and nothing is loaded.
     */
    private void loadActiveLeases() throws IOException {
        FileInputStream fis;
        XMLDecoder decoder;
        Lease lease;

        File dbDirectory = new File(getLeaseDirectoryName());
        if (dbDirectory.exists()) {
            File[] dbFiles = dbDirectory.listFiles();
            ArrayList<Lease> activeLeases = new ArrayList<Lease>();
            for (File leaseFile : dbFiles) {
                // Files without the lease prefix are ignored. Expired leases are skipped below but
                // their files stay.
                if (leaseFile.getName().startsWith("lease_")) {
                    fis = new FileInputStream(leaseFile);
                    try {
                        decoder = new XMLDecoder(fis);
                        try {
                            lease = (Lease) decoder.readObject();
                        } catch (RuntimeException ex) {
                            // A file cut short or holding something else is skipped, and the rest
                            // are loaded
                            LOGGER.log(Level.WARNING, String.format("Unreadable lease file %1$s", leaseFile.getName()), ex);
                            continue;
                        } finally {
                            decoder.close();
                        }
                    } finally {
                        fis.close();
                    }

                    if (lease.isValid()) {
                        activeLeases.add(lease);
                    }
                }
            }
            loading = true;
            try {
                HashMap<String, Lease> activeLeasesByMac = new HashMap<String, Lease>();
                HashMap<String, Lease> activeLeasesByIp = new HashMap<String, Lease>();

                // When two files share a MAC or an IP, the one seen first wins. That depends on
                // File.listFiles order, which is not specified.
                for (Lease activeLease : activeLeases) {
                    if (activeLeasesByMac.containsKey(activeLease.getMac())) {
                        System.out.println(String.format("Duplicate lease by MAC(%1$s, %2$s) ", activeLease.toString(),
                                activeLeasesByMac.get(activeLease.getMac()).toString()));
                        continue;
                    }
                    if (activeLeasesByIp.containsKey(activeLease.getIp())) {
                        System.out.println(String.format("Duplicate lease by IP(%1$s, %2$s) ", activeLease.toString(),
                                activeLeasesByIp.get(activeLease.getIp()).toString()));
                        continue;
                    }
                    activeLeasesByMac.put(activeLease.getMac(), activeLease);
                    activeLeasesByIp.put(activeLease.getIp(), activeLease);
                    // Goes through activate, so listeners are told and the manager's activated
                    // fills the indexes. The loading flag keeps it from queueing a rewrite.
                    activate(activeLease);
                }
            } finally {
                loading = false;
            }
        } else {
            dbDirectory.mkdirs();
        }
    }

    /**
     * For a child lease, the network is looked up among the parent's networks by the child's IP.
     * For a top-level lease it comes from the interface table.
     */
    public IPNetwork getLeaseNetwork(Lease currentLease, Interfaces iptables) throws InvalidIPFormatException {
        long longIp = IPUtils.ipStringToLong(currentLease.getIp());
        if (currentLease.getParentLeaseId() != null) {
            Lease parentLease = getLeaseByLeaseId(currentLease.getParentLeaseId());
            return parentLease.findNetworkByIP(longIp);
        } else {
            return iptables.getIPNetwork(longIp);
        }
    }

    /**
     * Returns the IP of the top-level lease in numeric form: the lease's own IP if it has no
     * parent, otherwise its parent's IP.
     */
    public long getParentLeaseIp(Lease currentLease) throws InvalidIPFormatException {
        long ipl = 0;
        if (currentLease.getParentLeaseId() == null) {
            ipl = IPUtils.ipStringToLong(currentLease.getIp());
        } else {
            Lease parentLease = getLeaseByLeaseId(currentLease.getParentLeaseId());
            ipl = IPUtils.ipStringToLong(parentLease.getIp());
        }
        return ipl;
    }

    /**
     * Returns null for a top-level lease. For a child it returns the interface network holding the
     * parent's IP.
     */
    public IPNetwork getParentLeaseNetwork(Lease currentLease, Interfaces iptables) throws InvalidIPFormatException {
        if (currentLease.getParentLeaseId() != null) {
            Lease parentLease = getLeaseByLeaseId(currentLease.getParentLeaseId());
            return iptables.getIPNetwork(IPUtils.ipStringToLong(parentLease.getIp()));
        }
        return null;
    }

    /**
     * Resolves the interface through the top-level IP from getParentLeaseIp. Returns null when no
     * local network holds that address.
     */
    public String getLeaseInterface(Lease currentLease, Interfaces iptables) throws InvalidIPFormatException {
        IPNetwork network = iptables.getIPNetwork(getParentLeaseIp(currentLease));
        if (network == null) {
            return null;
        }
        return iptables.getNetworkInterface(network);
    }

    /**
     * Marks the lease expired, then releases its children depth first, notifies listeners with new
     * Lease objects, and finally clears the active flag on the argument.
     */
    public void release(Lease lease) {
        if (lease.isActive() && LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("Releasing lease for MAC %1$s and IP %2$s", lease.getMac(), lease.getIp()));
        }
        // A timeout still in the future becomes one millisecond before now. A timeout already past
        // is kept, so an earlier expiry time is never moved later.
        if (lease.getTimeOut() > System.currentTimeMillis()) {
            lease.setTimeOut(System.currentTimeMillis() - 1);
        }
        synchronized (leaseListeners) {
            lock.writeLock().lock();
            try {
                // getChildLeases returns a new list, so removeChildLease can change childLeasesMap
                // while this loop runs.
                for (Long childLeaseId : getChildLeases(lease.getMarkerId())) {
                    Lease childLease = getLeaseByLeaseId(childLeaseId);
                    // The child takes the parent's timeout, already in the past, so the recursive
                    // release does not change it again.
                    childLease.setTimeOut(lease.getTimeOut());
                    removeChildLease(childLeaseId, lease.getMarkerId());
                    release(childLease);
                }
            } finally {
                lock.writeLock().unlock();
            }
            // The manager is one of these listeners. Its released callback is what removes the
            // lease from the maps and queues it for writing.
            for (LeaseEventListener listener : leaseListeners) {
                listener.released(new Lease(lease));
            }
        }

        lease.setActive(false);
    }

    /**
     * Answers a state query with text from this lease and from each listener. Nothing is posted
     * when no text was gathered.
     */
    public void requestState(Lease lease, Integer queueId) {
        final LeaseStateResponse response = new LeaseStateResponse(lease.getMarkerId().intValue());
        response.setQueueId(queueId);

        // An inactive lease gets no header lines, so it produces a response only if a listener
        // supplies state text.
        if (lease.isActive()) {
            response.addLeaseStateText(String.format("Lease is active for MAC %1$s and IP %2$s at %3$s", lease.getMac(), lease.getIp(), properties.getAgentIdentifier()));
            response.addLeaseStateText(String.format("and will expire on %1$s", lease.getTimeOutAsDate()));
        }
        response.setIp(lease.getIp());
        response.setMac(lease.getMac());
        response.setServiceId(lease.getServiceId().intValue());

        synchronized (leaseListeners) {
            // Each listener's lines go after a blank line and a dashed separator. A listener
            // returning null or an empty list adds nothing, which holds for the manager's own
            // state method.
            for (LeaseEventListener listener : leaseListeners) {
                ArrayList<String> listenerState = listener.state(new Lease(lease));
                if (listenerState != null && !listenerState.isEmpty()) {
                    response.addLeaseStateText("");
                    response.addLeaseStateText("--------------");
                    for (String stateLine : listenerState) {
                        response.addLeaseStateText(stateLine);
                    }
                }
            }
        }

        if (!response.getLeaseStateText().isEmpty()) {
            try {
                // The second argument is Integer.MAX_VALUE when the query carried a queue id and 0
                // otherwise. The same rule is used for the not-found answer in LeaseStateListener.
                messageQueue.postMessage(response,
                        response.getQueueId() != null ? Integer.MAX_VALUE : 0, 48 * 60 * 60,
                        null, false);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Error while sending lease state response", ex);
            }
        }
    }

    /**
     * Marks the lease active and hands each listener its own new Lease object, so listeners never
     * share one instance. Child leases are then created for each routed subnetwork.
     */
    public void activate(Lease lease) {
        if (!lease.isActive() && LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("Activating lease for MAC %1$s and IP %2$s to %3$s", lease.getMac(), lease.getIp(), lease.getTimeOutAsDate()));
        }
        lease.setActive(true);
        synchronized (leaseListeners) {
            for (LeaseEventListener listener : leaseListeners) {
                Lease leaseCopy = new Lease(lease);
                listener.activated(leaseCopy);
            }
        }
        // Runs after the listener loop and outside its monitor. activateSubnetwork calls activate
        // again for every child, and children have no route networks of their own.
        for (FlowNetwork subnet : lease.getRouteNetworks()) {
            activateSubnetwork(lease.getMarkerId(), subnet);
        }
    }

    /**
     * Creates, renews or replaces the lease for a MAC. It waits for start, resolves clashes on
     * MAC, IP and row, and then persists or activates the result. timeout is in seconds.
     */
    public void registerLease(String mac, String ip, long timeout, String rowIdentifier, Long serviceId, Long markerId, boolean staticLease, Long parentLeaseId, ArrayList<FlowNetwork> routedNetworks, String ifName) {
        // Polls every 10 ms until start has loaded the persisted leases. An interrupt returns
        // without registering anything.
        while (!initialized) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return;
            }
        }
        // A negative marker asks for a generated id: the next value of mmarker, such as -1 and
        // then -2.
        if (markerId < 0) {
            markerId = mmarker--;
        }
        // Upper case matches the activeLeasesMap keys. A null MAC stays null.
        mac = mac != null ? mac.toUpperCase() : null;
        Lease newLease = new Lease(mac, ip, timeout, rowIdentifier, serviceId, markerId, routedNetworks);
        newLease.setStaticLease(staticLease);
        newLease.setIfName(ifName);
        ArrayList<Lease> otherRowLeases = new ArrayList<Lease>();
        // The listener monitor is taken before the write lock, here as in every other place that
        // notifies listeners, so no two threads take them in opposite order.
        synchronized (leaseListeners) {
            lock.writeLock().lock();
            try {
                // Runs at most twice in the usual case. A clash with a different current lease
                // releases it and goes round again, and the second pass then finds no lease for
                // the MAC.
                for (;;) {
                    Lease currentLease = activeLeasesMap.get(mac);
                    if (currentLease != null) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, String.format("Current lease found %1$s", currentLease));
                        }
                        // A service id of -1 means "keep the current lease's service". Service,
                        // marker and row are taken from the current lease before the comparison
                        // below.
                        if (serviceId == -1) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, String.format("Copy service, marker and rowIdentifier from current lease"));
                            }

                            newLease.setServiceId(currentLease.getServiceId());
                            newLease.setMarkerId(currentLease.getMarkerId());
                            newLease.setRowIdentifier(currentLease.getRowIdentifier());
                        }
                        // Same lease apart from the static flag: the current lease is kept and
                        // only its timeout is extended, so listeners are not notified of a new
                        // activation.
                        if (currentLease.equalsWithoutStatic(newLease)) {
                            if (!currentLease.equals(newLease)) {
                                if (!currentLease.isStaticLease()) {
                                    if (LOGGER.isLoggable(Level.FINE)) {
                                        LOGGER.log(Level.FINE, String.format("New lease is static. Changeing current lease to static %1$s", currentLease));
                                    }
                                    // Reached when the current lease is dynamic. Because the two
                                    // leases are unequal but equal apart from the static flag, the
                                    // flag the current lease takes here is the one the new lease
                                    // carries.
                                    currentLease.setStaticLease(newLease.isStaticLease());
                                } else {
                                    // A static current lease keeps its own remaining time.
                                    // Example: it expires in 3,600 s and a dynamic request brings
                                    // 600 s, so timeout becomes 3,600 and that value is passed to
                                    // extendTimeout.
                                    timeout = (currentLease.getTimeOut() - System.currentTimeMillis()) / 1000;
                                }
                            } else {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.FINE, String.format("Leases are equal %1$s %2$s", currentLease, newLease));
                                }

                            }
                            newLease = currentLease;
                            newLease.extendTimeout(timeout);
                            break;
                        } else {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, String.format("Leases are different %1$s %2$s", currentLease, newLease));
                            }
                            // Frees the IP from whatever lease holds it, then releases this MAC's
                            // current lease.
                            checkForExistingLeaseByIp(ip);
                            release(currentLease);

                            // A new list, because each release below removes ids from the stored
                            // row list through released.
                            ArrayList<Long> rowLeases = new ArrayList<Long>(leaseByRowIdentifier.get(currentLease.getRowIdentifier()));
                            for (Long leaseId : rowLeases) {
                                Lease otherLease = getLeaseByLeaseId(leaseId);
                                if (otherLease == null) {
                                    continue;
                                }
                                // Child leases are skipped, since releasing their parent releases
                                // them.
                                if (otherLease.getParentLeaseId() != null) {
                                    continue;
                                }
                                // Leases in the same row with a different service from the new
                                // lease are released and kept aside. Same-service leases are left
                                // alone.
                                if (!newLease.getServiceId().equals(otherLease.getServiceId())) {
                                    long timeOut = otherLease.getTimeOut();
                                    release(otherLease);
                                    // Puts back the timeout that release moved into the past, so
                                    // the re-registration below can work out the time still
                                    // remaining.
                                    otherLease.setTimeOut(timeOut);
                                    otherRowLeases.add(otherLease);
                                }
                            }
                            // Goes round again. The released lease is no longer in
                            // activeLeasesMap, so the next pass takes the branch for a new MAC.
                            continue;
                        }
                    } else {
                        checkForExistingLeaseByIp(ip);
                        // Only server-assigned, non-negative markers are reported. Generated
                        // negative ones stay local to the gateway.
                        if (markerId >= 0) {
                            // Report the new lease to the server
                            LeaseUpdateRequest leaseUpdate = new LeaseUpdateRequest();
                            LeaseDetails detail = new LeaseDetails(newLease.getMarkerId(), newLease.getRowIdentifier(),
                                    newLease.getMac(), newLease.getIp(), newLease.getServiceId().intValue());
                            leaseUpdate.getLeaseList().add(detail);
                            try {
                                messageQueue.postMessage(leaseUpdate, 0,
                                        48 * 60 * 60, null, false);
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                        }
                        break;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
        if (newLease != null) {
            LOGGER.fine("Register lease ".concat(newLease.toString()));
        }
        // The lease resolved above is either the stored current lease or a new object. One that
        // already reports active is only queued for writing.
        if (newLease != null && newLease.isActive()) {
            try {
                writeLease(newLease);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        if (newLease != null && !newLease.isActive()) {
            // Runs after both locks are released, so activate notifies listeners under the usual
            // lock order.
            activate(newLease);
            for (Lease otherLease : otherRowLeases) {
                // Example: a set-aside lease with 90,000 ms left re-registers with 90 s under the
                // new lease's row and service, keeping its own MAC, IP, marker and static flag.
                long remainingTimeout = (otherLease.getTimeOut() - System.currentTimeMillis()) / 1000;
                registerLease(otherLease.getMac(), otherLease.getIp(), remainingTimeout, newLease.getRowIdentifier(),
                        new Long(newLease.getServiceId()), otherLease.getMarkerId(), otherLease.isStaticLease(), null,
                        otherLease.getRouteNetworks(), ifName);
            }
        }

    }

    /**
     * Releases whatever top-level lease holds this IP. It reads leaseByIpMap without locking, and
     * both calls in registerLease already hold the write lock.
     */
    public void checkForExistingLeaseByIp(String ip) {
        Lease leaseByIp = leaseByIpMap.get(ip);
        if (leaseByIp != null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, String.format("Active lease for IP %1$s has been found.Lease details are %2$s", ip, leaseByIp));
            }
            release(leaseByIp);
        }
    }

    /**
     * Records the parent's marker on the child and adds the child's id to the parent's list in
     * childLeasesMap.
     */
    private void setParentLease(Lease childLease, Lease parentLease) {
        if (childLease.getParentLeaseId() != null) {
            if (!childLease.getParentLeaseId().equals(parentLease.getMarkerId())) {
                removeChildLease(childLease.getMarkerId(), parentLease.getMarkerId());
            }
        }
        if (parentLease != null) {
            addChildLease(childLease.getMarkerId(), parentLease.getMarkerId());
        }
        childLease.setParentLeaseId(parentLease.getMarkerId());
    }

    /**
     * Creates the parent's list on its first child. The same child id added twice appears twice in
     * the list.
     */
    private void addChildLease(Long childId, Long parentId) {
        lock.writeLock().lock();
        try {
            ArrayList<Long> childLeases = childLeasesMap.get(parentId);
            if (childLeases == null) {
                childLeasesMap.put(parentId, new ArrayList<Long>());
                childLeases = childLeasesMap.get(parentId);
            }
            childLeases.add(childId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * childId is a Long, so List.remove(Object) is used and the id is removed by value, not by
     * index. An emptied list is dropped from the map.
     */
    private void removeChildLease(Long childId, Long parentId) {
        lock.writeLock().lock();
        try {
            ArrayList<Long> childLeases = childLeasesMap.get(parentId);
            if (childLeases != null) {
                childLeases.remove(childId);
                if (childLeases.isEmpty()) {
                    childLeasesMap.remove(parentId);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Creates one child lease for each address from getBegin to getEnd inclusive, with the
     * parent's MAC, row and service and its remaining seconds. Each child gets the next negative
     * marker.
     */
    private void activateSubnetwork(Long parentLeaseId, FlowNetwork subnet) {
        Lease parentLease = getLeaseByLeaseId(parentLeaseId);
        try {
            IPNetwork network = new IPNetwork(subnet);
            // The range is inclusive, so a network whose begin and end are three addresses apart
            // yields four child leases.
            for (long ip = network.getBegin(); ip <= network.getEnd(); ip++) {
                Lease childLease = new Lease(parentLease.getMac(), IPUtils.ipLongToString(ip),
                        (parentLease.getTimeOut() - System.currentTimeMillis()) / 1000,
                        parentLease.getRowIdentifier(), parentLease.getServiceId(), mmarker--, null);
                setParentLease(childLease, parentLease);
                activate(childLease);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, String.format("Error while activating sub-network %1$s", subnet), ex);
        }
    }

    /**
     * The manager's release callback. Every lease loses its id and row entries; a top-level lease
     * also loses its MAC and IP entries and is queued for writing.
     */
    @Override
    public void released(Lease lease) {
        lock.writeLock().lock();
        try {
            leaseByIdMap.remove(lease.getMarkerId());
            ArrayList<Long> rowLeases = leaseByRowIdentifier.get(lease.getRowIdentifier());
            if (rowLeases != null) {
                rowLeases.remove(lease.getMarkerId());
            }
            if (lease.getParentLeaseId() != null) {
                return;
            }
            Lease currentLease = activeLeasesMap.get(lease.getMac());
            // The MAC and IP entries are removed, and the file written, only while the MAC is
            // still indexed, so releasing the same lease twice queues it once.
            if (currentLease != null) {
                activeLeasesMap.remove(lease.getMac());
                leaseByIpMap.remove(lease.getIp());
                try {
                    // The queued object carries the expired timeout set in release, so
                    // loadActiveLeases skips it on a later start.
                    writeLease(lease);
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, lease.toString(), ex);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    /**
     * False until start has loaded persisted leases. registerLease polls this flag before doing
     * anything.
     */
    private boolean initialized;

    /**
     * Order matters here. The threads and packet listeners start first, and their registerLease
     * calls wait on initialized. The manager must be a listener before loading, because loading
     * relies on its activated callback to fill the maps.
     */
    @PostConstruct
    public void start() {
        initialized = false;
        // Create and Start the Lease expiration thread
        expireThread = new LeaseExpireThread(threadGroup);
        expireThread.start();

        // Create and start the Lease write thread
        leaseWriteThread = new LeaseWriteThread(threadGroup);
        leaseWriteThread.start();

        // Register message listeners
        messageDistributor.addMessageListener(StaticLeaseUpdate.class, new StaticLeaseUpdateListener());
        messageDistributor.addMessageListener(LeaseStopPacket.class, new LeaseStopListener());
        messageDistributor.addMessageListener(LeaseStatePacket.class, new LeaseStateListener());
        messageDistributor.addMessageListener(LeaseChangePacket.class, new LeaseChangeListener());
        messageDistributor.addMessageListener(LeaseServiceChange.class, new LeaseServiceChangeListener());
        messageDistributor.addMessageListener(DynamicLeaseUpdate.class, new DynamicLeaseUpdateListener());

        // After a reconnect, the full list of active leases and internal networks is sent to the
        // server again.
        messagingAgent.addConnectionListener(new ConnectionListener() {

            @Override
            public void connectionLost() {
            }

            @Override
            public void connectionReestablished() {
                try {
                    updateLeaseStatus();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        });
        // At this point the maps are still empty, so the initial replay in leaseListenerAdded
        // hands the manager nothing.
        addListener(this);

        loadPersistedLeases();
        initialized = true;
    }

    /**
     * Replays current state to a new listener. All top-level leases come in one call, as the
     * stored objects, and then each parent's children follow as new Lease objects in a separate
     * call.
     */
    public void leaseListenerAdded(LeaseEventListener listener) {
        // The write lock, not the read lock, because the listener may be the manager itself. Its
        // activated needs the write lock, and a held read lock could not be upgraded.
        lock.writeLock().lock();
        try {
            ArrayList<Lease> activeLeases = new ArrayList<Lease>(activeLeasesMap.values());
            listener.activated(activeLeases);
            for (Lease parentLease : activeLeases) {
                ArrayList<Lease> childLeases = new ArrayList<Lease>();
                for (Long leaseId : getChildLeases(parentLease.getMarkerId())) {
                    childLeases.add(new Lease(getLeaseByLeaseId(leaseId)));
                }
                if (!childLeases.isEmpty()) {
                    listener.activated(childLeases);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A failure while loading or reporting is only logged, and start still sets initialized
     * afterwards.
     */
    private void loadPersistedLeases() {
        try {
            loadActiveLeases();
            updateLeaseStatus();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Flushes all queued lease writes and waits for the write thread to end, then stops the expire
     * thread.
     */
    @PreDestroy
    public void stop() {
        forcedWrite = true;
        synchronized (leaseWriteQueue) {
            leaseWriteQueue.notifyAll();
        }
        try {
            leaseWriteThread.join();
        } catch (InterruptedException ex) {
            LOGGER.log(Level.SEVERE, "Lease Write thread was interupted while waiting for it's compleation!");
        }
        expireThread.interrupt();
    }

    /**
     * Sends two LeaseUpdateRequest messages. The first lists every top-level lease and is skipped
     * when there are none. The second always lists the networks of the internal interfaces, built
     * from each network's start address and mask bits.
     */
    private void updateLeaseStatus() throws Exception {
        LeaseUpdateRequest leaseUpdate = new LeaseUpdateRequest();
        ArrayList<LeaseDetails> leaseList = new ArrayList<LeaseDetails>();
        lock.readLock().lock();
        try {
            for (Lease lease : activeLeasesMap.values()) {
                LeaseDetails detail = new LeaseDetails(lease.getMarkerId(), lease.getRowIdentifier(),
                        lease.getMac(), lease.getIp(), lease.getServiceId().intValue());
                leaseList.add(detail);
            }
        } finally {
            lock.readLock().unlock();
        }
        if (!leaseList.isEmpty()) {
            leaseUpdate.getLeaseList().addAll(leaseList);
            messageQueue.postMessage(leaseUpdate, 0,
                    48 * 60 * 60, null, false);
        }
        leaseUpdate = new LeaseUpdateRequest();
        ArrayList<IPNetwork> internalNetworks = new ArrayList<IPNetwork>();
        for (String intfName : properties.getInternalInterfaces()) {
            internalNetworks.addAll(interfaces.getInterfaceNetworks(intfName));
        }
        for (IPNetwork network : internalNetworks) {
            leaseUpdate.getLeaseNetworks().add(new FlowNetwork(IPUtils.ipLongToString(network.getBegin()), network.getMaskBits()));
        }
        messageQueue.postMessage(leaseUpdate, 0,
                48 * 60 * 60, null, false);
    }

    /**
     * Keyed by MAC, so a later update for the same MAC replaces an earlier one. A lease activated
     * and then released within one window is written once, in its released state.
     */
    private HashMap<String, Lease> leaseWriteQueue = new HashMap<String, Lease>();
    private LeaseWriteThread leaseWriteThread;
    /**
     * Time of the oldest update still waiting in the queue, or null when that batch has been
     * taken. It starts the six-hour window.
     */
    private Long firstLeaseUpdate = null;
    @Inject
    private Interfaces interfaces;

    /**
     * Only queues the lease. Generated negative markers and leases read during loading never reach
     * the queue.
     */
    private void writeLease(Lease lease) throws IOException {
        if (lease.getMarkerId() < 0) {
            // Leases with generated negative markers are not persisted
            return;
        }
        if (loading) {
            return;
        }
        synchronized (leaseWriteQueue) {
            if (firstLeaseUpdate == null) {
                firstLeaseUpdate = System.currentTimeMillis();
            }
            leaseWriteQueue.put(lease.getMac(), lease);
        }

    }

    /**
     * Handles a static lease assignment. If the static IP is outside every local network, the
     * MAC's current lease is released; otherwise the lease is registered as static.
     */
    class StaticLeaseUpdateListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof StaticLeaseUpdate)) {
                return;
            }
            StaticLeaseUpdate leaseUpdatePacket = (StaticLeaseUpdate) message;

            // The MAC is upper-cased to match the activeLeasesMap keys.
            Lease currentLease = activeLeasesMap.get(leaseUpdatePacket.getMac().toUpperCase());
            try {
                long ipl = IPUtils.ipStringToLong(leaseUpdatePacket.getStaticIp());
                IPNetwork network = interfaces.getIPNetwork(ipl);
                // The IP belongs to no local network, so the lease is not kept on this gateway.
                if (network == null) {
                    // Destination IP is not in any network of this server 
                    synchronized (leaseListeners) {
                        // Takes the listener monitor and then the write lock, the same order
                        // release uses.
                        lock.writeLock().lock();
                        try {
                            if (currentLease != null) {
                                release(currentLease);
                            }
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }
                    return;
                }
            } catch (InvalidIPFormatException ex) {
                LOGGER.log(Level.SEVERE, leaseUpdatePacket.getStaticIp(), ex);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                // Built only for the log line; 10 × 365 × 24 × 60 × 60 = 315,360,000 s, which fits
                // in an int.
                Lease lease = new Lease(leaseUpdatePacket.getMac(), leaseUpdatePacket.getStaticIp(),
                        10 * 365 * 24 * 60 * 60, leaseUpdatePacket.getRowIdentifier(), new Long(leaseUpdatePacket.getServiceId().intValue()),
                        leaseUpdatePacket.getLeaseId(), null);
                lease.setStaticLease(true);
                LOGGER.log(Level.FINE, String.format("Static lease update %1$s", lease));
            }
            ArrayList<FlowNetwork> leaseRoutedNetworks = null;
            // Keeps the current lease's routed subnetworks, so the static update does not drop the
            // child leases. It stays null when there are none.
            if (currentLease != null && !currentLease.getRouteNetworks().isEmpty()) {
                leaseRoutedNetworks = new ArrayList<FlowNetwork>(currentLease.getRouteNetworks());
            }
            // 5 × 365 × 24 × 60 × 60 = 157,680,000 s, the timeout given to a static lease.
            registerLease(leaseUpdatePacket.getMac(), leaseUpdatePacket.getStaticIp(),
                    5 * 365 * 24 * 60 * 60, leaseUpdatePacket.getRowIdentifier(),
                    new Long(leaseUpdatePacket.getServiceId().intValue()), leaseUpdatePacket.getLeaseId(),
                    true, null, leaseRoutedNetworks, null);
        }
    }

    /**
     * Batch form used by leaseListenerAdded. Each lease is indexed as if activated singly.
     */
    @Override
    public void activated(ArrayList<Lease> leases) {
        for (Lease lease : leases) {
            activated(lease);
        }
    }

    /**
     * Returns a new Lease built from the stored one, or null when the id is unknown. Child leases
     * are found here too.
     */
    public Lease getLeaseByLeaseId(Long id) {
        lock.readLock().lock();
        try {
            if (!leaseByIdMap.containsKey(id)) {
                return null;
            }
            return new Lease(leaseByIdMap.get(id));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The MAC is upper-cased before lookup. Only top-level leases are found.
     */
    public Lease getLeaseByMac(String mac) {
        mac = mac != null ? mac.toUpperCase() : null;
        lock.readLock().lock();
        try {
            if (!activeLeasesMap.containsKey(mac)) {
                return null;
            }
            return new Lease(activeLeasesMap.get(mac));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Exact string match on the IP. Child lease addresses are not in this map, so they are not
     * found here.
     */
    public Lease getLeaseByIp(String ip) {
        lock.readLock().lock();
        try {
            if (!leaseByIpMap.containsKey(ip)) {
                return null;
            }
            return new Lease(leaseByIpMap.get(ip));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Re-registers an indexed lease under the packet's service and subnets. The marker, MAC, IP,
     * row and remaining seconds are kept.
     */
    class LeaseServiceChangeListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof LeaseServiceChange)) {
                return;
            }
            try {
                LeaseServiceChange leaseChange = (LeaseServiceChange) message;
                if (LOGGER.isLoggable(Level.FINE)) {
                    // The format string takes its arguments out of order: %2$d is the marker id
                    // and %1$d the service.
                    LOGGER.fine(String.format("Lease service change packet [id: %2$d, service: %1$d]", leaseChange.getServiceId(), leaseChange.getMarkerId()));

                }
                Lease lease = getLeaseByLeaseId(leaseChange.getMarkerId());
                if (lease != null) {
                    registerLease(lease.getMac(), lease.getIp(),
                            (lease.getTimeOut() - System.currentTimeMillis()) / 1000,
                            lease.getRowIdentifier(), new Long(leaseChange.getServiceId().intValue()),
                            lease.getMarkerId(), lease.isStaticLease(), null, leaseChange.getSubnets(), lease.getIfName());
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Registers a dynamic lease only when its marker id is not yet indexed. A packet for a known
     * marker is ignored.
     */
    class DynamicLeaseUpdateListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof DynamicLeaseUpdate)) {
                return;
            }
            try {
                DynamicLeaseUpdate leaseUpdatePacket = (DynamicLeaseUpdate) message;
                Lease lease = getLeaseByLeaseId(leaseUpdatePacket.getLeaseId());
                if (lease == null) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        // This lease object is built only for the log message. registerLease below
                        // creates its own.
                        lease = new Lease(leaseUpdatePacket.getMac(), leaseUpdatePacket.getIpAddress(), leaseUpdatePacket.getTimeOut(),
                                leaseUpdatePacket.getRowIdentifier(), new Long(leaseUpdatePacket.getServiceId().intValue()),
                                leaseUpdatePacket.getLeaseId(), null);
                        lease.setStaticLease(false);
                        LOGGER.log(Level.FINE, String.format("Dynamic lease update %1$s", lease));
                    }

                    registerLease(leaseUpdatePacket.getMac(), leaseUpdatePacket.getIpAddress(),
                            leaseUpdatePacket.getTimeOut(), leaseUpdatePacket.getRowIdentifier(),
                            new Long(leaseUpdatePacket.getServiceId().intValue()), leaseUpdatePacket.getLeaseId(),
                            false, null, null, null);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Moves an indexed lease to the packet's row and new marker id. Its service is kept when the
     * packet names none.
     */
    class LeaseChangeListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof LeaseChangePacket)) {
                return;
            }
            try {
                LeaseChangePacket leaseChange = (LeaseChangePacket) message;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(String.format("Lease change packet [service: %1$d, row: %2$s, lease: %3$d]",
                            leaseChange.getServiceId(), leaseChange.getRowIdentifier(), leaseChange.getLeaseId()));
                }
                Lease lease = getLeaseByLeaseId(leaseChange.getLeaseId());

                if (lease != null) {
                    // Remaining seconds, truncated. Example: a timeout 125,700 ms away gives 125.
                    long remainingTimeout = (lease.getTimeOut() - System.currentTimeMillis()) / 1000;
                    registerLease(lease.getMac(), lease.getIp(), remainingTimeout, leaseChange.getRowIdentifier(),
                            leaseChange.getServiceId() != null ? new Long(leaseChange.getServiceId().intValue()) : lease.getServiceId(),
                            leaseChange.getNewLeaseId(), lease.isStaticLease(), null,
                            lease.getRouteNetworks(), lease.getIfName());
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Stops an indexed lease when the packet asks for it. An unknown id, or a packet with the stop
     * flag unset, leaves everything unchanged.
     */
    class LeaseStopListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof LeaseStopPacket)) {
                return;
            }
            try {
                LeaseStopPacket leaseStop = (LeaseStopPacket) message;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(String.format("Lease stop packet: %1$d", leaseStop.getLeaseId()));
                }
                Lease lease = getLeaseByLeaseId(leaseStop.getLeaseId());
                if (lease == null) {
                    return;
                }
                if (leaseStop.isStop()) {
                    // Setting the timeout into the past before release makes the release keep this
                    // expiry time.
                    lease.setTimeOut(System.currentTimeMillis() - 1);
                    release(lease);
                } else {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine(String.format("Found lease %1$d but will not stop it.", leaseStop.getLeaseId()));
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Answers a state query. The lease is looked up by marker id, else by IP, else by MAC, and the
     * first field present decides which is used.
     */
    class LeaseStateListener implements MessageListener {

        @Override
        public void beginProcessing() {
        }

        @Override
        public void endProcessing() {
        }

        @Override
        public void processMessage(Object message) {
            if (!(message instanceof LeaseStatePacket)) {
                return;
            }
            try {
                LeaseStatePacket leaseState = (LeaseStatePacket) message;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(String.format("Lease state packet: %1$d", leaseState.getLeaseId()));
                }
                Lease lease = null;
                if (leaseState.getLeaseId() != null) {
                    lease = getLeaseByLeaseId(leaseState.getLeaseId());
                } else if (leaseState.getIpAddress() != null) {
                    lease = getLeaseByIp(leaseState.getIpAddress());
                } else if (leaseState.getMac() != null) {
                    lease = getLeaseByMac(leaseState.getMac());
                }

                if (lease != null) {
                    requestState(lease, leaseState.getQueueId());
                } else {
                    // A lease that is not active here is answered too, so the one who asked is not
                    // left waiting.
                    LeaseStateResponse response = new LeaseStateResponse(leaseState.getLeaseId() != null ? leaseState.getLeaseId().intValue() : null);
                    response.setQueueId(leaseState.getQueueId());
                    response.setIp(leaseState.getIpAddress());
                    response.setMac(leaseState.getMac());
                    response.addLeaseStateText(String.format("No active lease on gateway %1$s", properties.getAgentIdentifier()));
                    messageQueue.postMessage(response, response.getQueueId() != null ? Integer.MAX_VALUE : 0, 48 * 60 * 60, null, false);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Renews the stamp on the stored lease and then on each child, recursively. The read lock is
     * released before updateLeaseStamp runs on the object.
     */
    public void updateLeaseStamp(Long markerId) {
        Lease lease;
        lock.readLock().lock();
        try {
            // The stored lease, not a copy, takes the new stamp
            lease = leaseByIdMap.get(markerId);
        } finally {
            lock.readLock().unlock();
        }
        if (lease == null) {
            return;
        }
        lease.updateLeaseStamp();
        for (Long childLeaseId : getChildLeases(markerId)) {
            updateLeaseStamp(childLeaseId);
        }
    }

    /**
     * Returns a new list on every call, and an empty one when the parent has no children, so
     * callers can iterate while the map changes.
     */
    public ArrayList<Long> getChildLeases(Long markerId) {
        lock.readLock().lock();
        try {
            ArrayList<Long> childLeases = childLeasesMap.get(markerId);
            if (childLeases == null) {
                return new ArrayList<Long>();
            }
            return new ArrayList<Long>(childLeases);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The manager adds no lines to state responses, so requestState gives it no section.
     */
    @Override
    public ArrayList<String> state(Lease lease) {
        return null;
    }
}
