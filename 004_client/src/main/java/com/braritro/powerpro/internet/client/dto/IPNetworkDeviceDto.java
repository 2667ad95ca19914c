/*
 * Models a network device that maps each of its device rows to an IP host and keeps the distinct
 * attached hosts in a separate set. addIPHost, removeIPHost and replaceIPHost keep the map and the
 * set in step, and they set or clear each host's parent and device id. The selected configuration
 * row decides which host getIpHost and getDeviceParameters return. A new device defaults to the
 * pseudo-dynamic host type, and that type is stamped onto every host added.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.powerpro.internet.client.InetHostType;
import com.braritro.powerpro.network.client.dto.NetDeviceRowsDto;
import com.braritro.powerpro.network.client.dto.NetworkDeviceDto;

import java.util.HashMap;
import java.util.HashSet;

public class IPNetworkDeviceDto extends NetworkDeviceDto {
    /**
     * Several rows may point at the same host object.
     */
    private HashMap<NetDeviceRowsDto, IPHostDto> ipHostMap = new HashMap<NetDeviceRowsDto, IPHostDto>();

    private InetHostType hostType;

    public IPNetworkDeviceDto() {
        super();
        setHostType(InetHostType.PSEUDO_DYNAMIC_HOST);
    }

    public HashMap<NetDeviceRowsDto, IPHostDto> getIPHostsCopy() {
        return new HashMap<NetDeviceRowsDto, IPHostDto>(ipHostMap);
    }

    public IPHostDto getIPHost(NetDeviceRowsDto devRowsInfo) {
        return ipHostMap.get(devRowsInfo);
    }

    /**
     * Holds each attached host once, judged by equals. A host leaves the set only when no
     * remaining row maps an equal host.
     */
    private HashSet<IPHostDto> hostSet = new HashSet<IPHostDto>();

    public void addIPHost(NetDeviceRowsDto devRowsInfo, IPHostDto ipHostDto) {
        // The device's host type overwrites the host's own type before the membership check.
        ipHostDto.setHostType(hostType);
        if (hostSet.contains(ipHostDto)) {
            // When an equal host is already attached, the row is pointed at the existing instance
            // rather than the one passed in, and the device is not marked modified.
            updateIPHostMap(devRowsInfo, ipHostDto);
        } else {
            ipHostDto.setParent(this);
            ipHostDto.setDeviceId(getId());
            // Parent and device id are set before the host is stored, so the host is linked to
            // this device from the start.
            ipHostMap.put(devRowsInfo, ipHostDto);
            hostSet.add(ipHostDto);
            setModified();
        }
    }

    public void removeIPHost(NetDeviceRowsDto devRowsInfo) {
        if (ipHostMap.containsKey(devRowsInfo)) {
            IPHostDto ipHostDto = ipHostMap.remove(devRowsInfo);
            cleanupIPHostDto(ipHostDto);
        }
    }

    private void cleanupIPHostDto(IPHostDto ipHostDto) {
        setModified();
        // The host stays in hostSet, and in this device, while any other row still maps an equal
        // host, which is the same shared instance.
        if (!searchForIPHost(ipHostDto)) {
            ipHostDto.setDeviceId(null);
            ipHostDto.setParent(null);
            hostSet.remove(ipHostDto);
        }
    }

    public void replaceIPHost(NetDeviceRowsDto devRowsInfo, IPHostDto newDto) {
        if (ipHostMap.containsKey(devRowsInfo)) {
            IPHostDto originalDto = ipHostMap.get(devRowsInfo);
            // The new host is added before the old one is cleaned up. If the two are equal, the
            // old one is still found in the map and stays attached. When the row is not mapped at
            // all, nothing happens.
            addIPHost(devRowsInfo, newDto);
            cleanupIPHostDto(originalDto);
        }
    }

    private boolean searchForIPHost(IPHostDto originalDto) {
        for (IPHostDto hostDto : ipHostMap.values()) {
            if (hostDto.equals(originalDto)) {
                return true;
            }
        }

        return false;
    }

    private void updateIPHostMap(NetDeviceRowsDto devRowsInfo, IPHostDto newIpHostDto) {

        // setParent is reapplied to every host visited up to and including the match.
        for (IPHostDto iph : hostSet) {
            iph.setParent(this);
            if (iph.equals(newIpHostDto)) {
                ipHostMap.put(devRowsInfo, iph);
                break;
            }
        }
    }

    public Object getDeviceParameters(NetDeviceRowsDto deviceRowDto) {
        return ipHostMap.get(deviceRowDto);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getDeviceParameters() {
        return ipHostMap.get(getSelectedConfiguration());
    }


    private boolean useHostNameAsDeviceName = true;


    public boolean isUseHostNameAsDeviceName() {
        return useHostNameAsDeviceName;
    }

    public InetHostType getHostType() {
        return hostType;
    }

    public void setUseHostNameAsDeviceName(boolean value) {
        setModified(value, useHostNameAsDeviceName);
        useHostNameAsDeviceName = value;
    }

    /**
     * @param hostType the hostType to set
     */
    public void setHostType(InetHostType hostType) {
        setModified(this.hostType, hostType);
        this.hostType = hostType;
    }

    @Override
    public void selectActiveConfiguration() {
        // Selection makes three passes over non-extension rows: first a valid row, then a row with
        // an interval after now, then any row with a current interval. The first match wins, and
        // if none matches the previous selection is kept.
        for (NetDeviceRowsDto devRowDto : getDeviceRowsList()) {
            if (!devRowDto.isExtension() && devRowDto.isValid()) {
                setSelectedConfiguration(devRowDto.getRowIdentifier(), devRowDto.getServiceId());
                return;
            }

        }

        for (NetDeviceRowsDto devRowDto : getDeviceRowsList()) {
            // The current time is read again for each row tested.
            if (!devRowDto.isExtension() && devRowDto.hasIntervalAfter(System.currentTimeMillis())) {
                setSelectedConfiguration(devRowDto.getRowIdentifier(), devRowDto.getServiceId());
                return;
            }

        }

        for (NetDeviceRowsDto devRowDto : getDeviceRowsList()) {
            if (!devRowDto.isExtension() && (devRowDto.getCurrentInterval() != null)) {
                setSelectedConfiguration(devRowDto.getRowIdentifier(), devRowDto.getServiceId());
                return;
            }
        }
    }


    public IPHostDto getIpHost() {
        // The selected configuration is the map key, and the method returns null when that row has
        // no host.
        if (ipHostMap.containsKey(getSelectedConfiguration())) {
            return ipHostMap.get(getSelectedConfiguration());
        }

        return null;
    }
}
