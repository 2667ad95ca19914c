package com.braritro.powerpro.internet.client.session;

import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.base.DTOSet;
import com.braritro.powerpro.PowerProException;
import com.braritro.powerpro.internet.client.DeviceActivityDTO;
import com.braritro.powerpro.internet.client.FreeIPResult;
import com.braritro.powerpro.internet.client.dto.IPAddressRequestParams;
import com.braritro.powerpro.internet.client.dto.InetDHCPDeviceClassDTO;
import com.braritro.powerpro.internet.client.dto.InetNetworkDTO;
import com.braritro.powerpro.internet.client.dto.InetProvisioningServerDTO;
import com.braritro.powerpro.internet.client.dto.InetSnmpConfigDTO;
import com.braritro.powerpro.internet.client.dto.NetServiceRegisterDTO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Remote business interface obtained from InternetManagerHome.create(). Arguments and results are
 * passed by value across the remote call, so edits to a returned DTO reach the server only when
 * sent back through a create, modify or set method. Every method declares RemoteException, and all
 * but isUsedIp also declare PowerProException.
 */
public interface InternetManager extends EJBObject
{
	/**
	 * Remove network
	 * @param networkId
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public void removeNetwork(Integer networkId) throws PowerProException, RemoteException;

	/**
	 * @param mac
	 * @param netwrokId
	 * @param absIpStart
	 * @param absIpEnd
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public boolean isUsedMac(String mac, Integer netwrokId, long absIpStart, long absIpEnd)
		throws PowerProException, RemoteException;

	/**
	 * Get free ip for segments
	 * @param - IPAddressRequestParams params
	 * @return - FreeIPResult
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public FreeIPResult getNextFreeIp(IPAddressRequestParams params)
		throws PowerProException, RemoteException;

	/**
	 * Test provisioning server parameter.
	 * @param testServer
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public boolean testProvisioningServer(InetProvisioningServerDTO testServer)
		throws PowerProException, RemoteException;

	/**
	 * Handles all given segments in one remote call. Parameter and result are raw collection
	 * types, so element and key types are not checked at compile time; both sides must agree on
	 * them, and their contents must be serializable.
	 */
	public HashMap getAllFreeIps(ArrayList allSegments) throws PowerProException, RemoteException;

	/**
	 * @param mac
	 * @param absIpStart
	 * @param absIpEnd
	 * @return
	 * @throws RemoteException
	 */
	public boolean isUsedIp(String mac, long absIpStart, long absIpEnd) throws RemoteException;

	/**
	 * The append flag is passed through as given, and its effect is left to the implementation.
	 */
	public void generateDhcpFile(Integer networkId, boolean append)
		throws PowerProException, RemoteException;

	/**
	 * Get registered internet services
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public Set getInetServices() throws PowerProException, RemoteException;

	/**
	 * Takes no arguments and returns nothing, so its outcome is visible only through other calls
	 * or a thrown PowerProException.
	 */
	public void checkInetHosts() throws PowerProException, RemoteException;

	/**
	 *
	 * @param config
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetSnmpConfigDTO createSnmpConfig(InetSnmpConfigDTO config)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param config
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetSnmpConfigDTO modifySnmpConfig(InetSnmpConfigDTO config)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param config
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public void removeSnmpConfig(InetSnmpConfigDTO config) throws PowerProException, RemoteException;

	/**
	 *
	 * @return SnmpConfig
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public List getAllSnmpConfig() throws PowerProException, RemoteException;

	/**
	 *
	 * @param deviceType
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public Integer getDeviceTypeDefaultConfigId(String deviceType)
		throws RemoteException, PowerProException;

	/**
	 *
	 * @param configId
	 * @param deviceTypeId
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public boolean isConfigDefault(Integer configId, Integer deviceTypeId)
		throws RemoteException, PowerProException;

	/**
	 * Needs both the device type name and its id. getDeviceTypeDefaultConfigId takes only the
	 * name, and isConfigDefault takes only the id.
	 */
	public DTOSet getDevTypeValidConfigs(String deviceType, Integer deviceTypeId)
		throws RemoteException, PowerProException;

	/**
	 *
	 * @param registerService
	 * @return NetServiceRegisterDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public NetServiceRegisterDTO registerNetService(NetServiceRegisterDTO registerService)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param registerService
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public NetServiceRegisterDTO modifyNetService(NetServiceRegisterDTO registerService)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param registeredServiceId
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public void removeNetService(Integer registeredServiceId)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @return - registered services
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public DTOList getNetServices() throws PowerProException, RemoteException;

	/**
	 *
	 * @param deviceClass
	 * @return InetDHCPDeviceClassDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetDHCPDeviceClassDTO registerDHCPClass(InetDHCPDeviceClassDTO deviceClass)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param deviceClass
	 * @return
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetDHCPDeviceClassDTO modifyDHCPClass(InetDHCPDeviceClassDTO deviceClass)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param deviceClasId
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public void removeDHCPClass(Integer deviceClasId) throws PowerProException, RemoteException;

	/**
	 *
	 * @return InetDHCPDeviceClassDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public DTOList getDHCPClasses() throws PowerProException, RemoteException;

	/**
	 *
	 * @param segmentId
	 * @return InetDhcpOptionDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public DTOList getSegmentDHCPOptions(Integer segmentId) throws PowerProException, RemoteException;

	/**
	 *
	 * @param segmentId
	 * @param dhcpOptions
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public void setSegmentDHCPOptions(Integer segmentId, Collection dhcpOptions)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param rowIdentifier
	 * @return DeviceActivityDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public DeviceActivityDTO getRowDeviceActivity(String rowIdentifier)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param inetNetwork
	 * @return InetNetworkDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetNetworkDTO createNetwork(InetNetworkDTO inetNetwork)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @param inetNetwork
	 * @return InetNetworkDTO
	 * @throws PowerProException
	 * @throws RemoteException
	 */
	public InetNetworkDTO modifyNetwork(InetNetworkDTO inetNetwork)
		throws PowerProException, RemoteException;

	/**
	 *
	 * @return DTOList
	 * @throws RemoteException, PowerProException
	 */
	public DTOList getAllNetworks() throws RemoteException, PowerProException;
}
