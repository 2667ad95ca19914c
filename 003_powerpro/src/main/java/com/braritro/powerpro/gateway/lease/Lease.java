/*
 * Holds one client lease: an upper-cased MAC, an IP, an absolute expiry in milliseconds, row,
 * service and marker identifiers, an optional parent lease id, a static flag and route networks.
 * setRouteNetworks turns the route networks into a sorted transient list of IPNetwork that
 * findNetworkByIP binary-searches, and readObject rebuilds that list after deserialization. equals
 * compares ip, mac, the three identifiers and the route networks plus the static flag;
 * equalsWithoutStatic drops the flag. hashCode uses only ip, mac and the identifiers, so equal
 * leases hash alike. The active flag, parent id and stamp are set only from within this package.
 */
package com.braritro.powerpro.gateway.lease;

import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.FlowNetwork;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Lease implements Serializable {
	private static final Logger LOGGER = Logger.getLogger(Lease.class.getName());

	private static final long serialVersionUID = 1L;

	private String mac;

	/**
	 * Absolute expiry in epoch milliseconds, not a duration; isValid compares it with the clock.
	 */
	private long timeOut;

	private String rowIdentifier;

	private Long serviceId;

	private Long markerId;

	private String ip;

	private boolean staticLease;

	private Long parentLeaseId;

	/**
	 * Transient, so a deserialized lease reads as inactive.
	 */
	private transient boolean active = false;

	private HashMap<String, String> properties = new HashMap<String, String>();

	private ArrayList<FlowNetwork> routeNetworks = new ArrayList<FlowNetwork>();

	/**
	 * Derived from routeNetworks and kept sorted; because it is transient, readObject must rebuild
	 * it.
	 */
	private transient ArrayList<IPNetwork> ipNetworks = new ArrayList<IPNetwork>();

	/**
	 * Creation time in milliseconds; it is transient and readObject does not restore it, so a
	 * deserialized lease has 0 here.
	 */
	private transient long leaseStamp;

	private String ifName;

	public String getIfName() {
		return ifName;
	}

	public void setIfName(String ifName) {
		this.ifName = ifName;
	}

	public Lease() {
		leaseStamp = System.currentTimeMillis();
	}

	/**
	 * The properties map and routeNetworks list are shared with the original, not copied.
	 * ipNetworks is rebuilt.
	 */
	public Lease(Lease original) {
		// The copy constructor does not call this(), so without this line the copy's stamp would
		// be 0; it keeps the original's time rather than the current time.
		leaseStamp = original.leaseStamp;
		setMac(original.getMac());
		setIp(original.getIp());
		setRowIdentifier(original.getRowIdentifier());
		setServiceId(original.getServiceId());
		setMarkerId(original.getMarkerId());
		setTimeOut(original.getTimeOut());
		// setRouteNetworks gives the copy its own ipNetworks list, built from the shared route
		// networks.
		setRouteNetworks(original.getRouteNetworks());
		active = original.isActive();
		setStaticLease(original.isStaticLease());
		setProperties(original.getProperties());
		setParentLeaseId(original.getParentLeaseId());
		setIfName(original.getIfName());
	}

	public Lease(final String mac, final String ip, final long expireTimeOut, final String rowIdentifier, final Long serviceId,
			final Long markerId, final ArrayList<FlowNetwork> routeNetworks) {
		this();

		this.mac = mac != null ? mac.toUpperCase() : null;
		this.ip = ip;
		// expireTimeOut is in seconds from now: 3600 gives now + 3,600,000 ms. staticLease stays
		// false, and parentLeaseId and ifName stay null.
		setTimeOut(System.currentTimeMillis() + expireTimeOut * 1000);
		this.rowIdentifier = rowIdentifier;
		this.serviceId = serviceId;
		this.markerId = markerId;
		setRouteNetworks(routeNetworks);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(!equalsWithoutStatic(obj)) return false;
		
		Lease other = (Lease) obj;

		// Equal only when both static flags match.
		if (staticLease == other.staticLease) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares field by field, treating two nulls as equal; the class check rejects subclasses,
	 * and staticLease, timeOut, parentLeaseId, ifName and properties are not compared.
	 */
	public boolean equalsWithoutStatic(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		Lease other = (Lease) obj;

		if (ip == null) {
			if (other.ip != null) {
				return false;
			}
		} else if (!ip.equals(other.ip)) {
			return false;
		}

		if (mac == null) {
			if (other.mac != null) {
				return false;
			}
		} else if (!mac.equals(other.mac)) {
			return false;
		}

		if (rowIdentifier == null) {
			if (other.rowIdentifier != null) {
				return false;
			}
		} else if (!rowIdentifier.equals(other.rowIdentifier)) {
			return false;
		}

		if (serviceId == null) {
			if (other.serviceId != null) {
				return false;
			}
		} else if (!serviceId.equals(other.serviceId)) {
			return false;
		}

		if (markerId == null) {
			if (other.markerId != null) {
				return false;
			}
		} else if (!markerId.equals(other.markerId)) {
			return false;
		}

		if (routeNetworks == null) {
			if (other.routeNetworks != null) {
				return false;
			}
		} else if (!routeNetworks.equals(other.routeNetworks)) {
			return false;
		}

		return true;
	}

	/**
	 * The new expiry counts from now, not from the old timeout: extending by 60 gives now + 60,000
	 * ms, whatever time remained.
	 */
	public void extendTimeout(final long timeout) {
		setTimeOut(System.currentTimeMillis() + timeout * 1000);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(String.format("Extending lease timeout for MAC %1$s and IP %2$s to %3$s", mac, ip, getTimeOutAsDate()));
		}
	}

	public IPNetwork findNetworkByIP(final long ipl) {
		// The comparator returns 0 when the list element (the first argument) contains the probe
		// address and otherwise orders by start address, relying on the sort done in
		// setRouteNetworks. A negative index means no network contains the address, so null is
		// returned.
		final int idx = Collections.binarySearch(ipNetworks, new IPNetwork(ipl, ipl), new Comparator<IPNetwork>() {
			@Override
			public int compare(IPNetwork arg0, IPNetwork arg1) {
				return arg0.contains(arg1.getBegin()) ? 0 : new Long(arg0.getBegin()).compareTo(arg1.getBegin());
			}
		});
		if (idx < 0) {
			return null;
		}
		return ipNetworks.get(idx);
	}

	public String getIp() {
		return ip;
	}

	public long getLeaseStamp() {
		return leaseStamp;
	}

	public String getMac() {
		return mac;
	}

	public Long getMarkerId() {
		return markerId;
	}

	public Long getParentLeaseId() {
		return parentLeaseId;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public ArrayList<FlowNetwork> getRouteNetworks() {
		return routeNetworks;
	}

	public String getRowIdentifier() {
		return rowIdentifier;
	}

	public Long getServiceId() {
		return serviceId;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public String getTimeOutAsDate() {
		return new Date(timeOut).toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Leaving out routeNetworks and staticLease keeps hashCode consistent with both equals and
		// equalsWithoutStatic.
		result = prime * result + (ip == null ? 0 : ip.hashCode());
		result = prime * result + (mac == null ? 0 : mac.hashCode());
		result = prime * result + (rowIdentifier == null ? 0 : rowIdentifier.hashCode());
		result = prime * result + (serviceId == null ? 0 : serviceId.hashCode());
		result = prime * result + (markerId == null ? 0 : markerId.hashCode());
		return result;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isStaticLease() {
		return staticLease;
	}

	public boolean isValid() {
		// A lease is valid strictly before timeOut; at the exact expiry millisecond it is already
		// invalid.
		if (System.currentTimeMillis() < timeOut) {
			return true;
		}

		return false;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public void setMac(final String mac) {
		// Upper-casing makes MACs given in either case compare equal in equals.
		this.mac = mac != null ? mac.toUpperCase() : null;
	}

	public void setMarkerId(final Long markerId) {
		this.markerId = markerId;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	public void setRouteNetworks(ArrayList<FlowNetwork> routeNetworks) {
		// Null becomes an empty list, so the stored route list is not null.
		if (routeNetworks == null) {
			routeNetworks = new ArrayList<FlowNetwork>();
		}

		this.routeNetworks = routeNetworks;
		ipNetworks.clear();

		// The list is stored by reference. Entries that fail to convert are logged and skipped, so
		// ipNetworks can be shorter than routeNetworks.
		for (final FlowNetwork strNet : this.routeNetworks) {
			try {
				ipNetworks.add(new IPNetwork(strNet));
			} catch (final Exception ex) {
				LOGGER.log(Level.SEVERE, String.format("Error while converting sub-network %1$s", strNet), ex);
			}
		}

		Collections.sort(ipNetworks);
	}

	public void setRowIdentifier(final String rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	public void setServiceId(final Long serviceId) {
		this.serviceId = serviceId;
	}

	public void setStaticLease(boolean staticLease) {
		this.staticLease = staticLease;
	}

	public void setTimeOut(final long timeOut) {
		this.timeOut = timeOut;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Lease [mac=" + mac + ", rowIdentifier=" + rowIdentifier + ", serviceId=" + serviceId + ", markerId=" + markerId
				+ ", ip=" + ip + ", timeOutAsDate=" + getTimeOutAsDate() + ", static=" + staticLease + "]";
	}

	void updateLeaseStamp() {
		leaseStamp = System.currentTimeMillis();
	}

	/**
	 * Copies another lease's stamp instead of taking the current time.
	 */
	void updateLeaseStamp(Lease activeLease) {
		this.leaseStamp = activeLease.getLeaseStamp();
	}

	void setActive(boolean active) {
		this.active = active;
	}

	void setParentLeaseId(Long parentLeaseId) {
		this.parentLeaseId = parentLeaseId;
	}

	/**
	 * The transient networks are built again from the route networks read back.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Default deserialization leaves the transient list null, and setRouteNetworks calls
		// clear() on it, so it must be allocated first.
		ipNetworks = new ArrayList<IPNetwork>();
		setRouteNetworks(routeNetworks);
	}
}
