package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.DTOFinderListener;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.framework.util.client.StringUtil;
import com.braritro.powerpro.internet.client.InetHostType;
import com.braritro.powerpro.internet.client.InternetUtils;
import com.braritro.powerpro.internet.client.InvalidMacAddress;
import com.braritro.powerpro.network.client.dto.NetworkDeviceDto;
import com.braritro.powerpro.network.client.dto.NetworkSegmentDTO;

import java.util.Collection;

/**
 * Ordering looks only at ipLong; hosts without an IP sort before all others.
 */
public class IPHostDto extends IntegerIdDTO implements Comparable {

    private static final String SLASH = "/";
    private static final String EMPTY_STR = "";
    private Long ipLong;
    private String mac;
    private String hostname;
    private String externalId;
    private InetHostType hostType;
    private String serialNumber;
    /**
     * The option list is created with this host as its owner.
     */
    private DTOList<InetDHCPOptionDTO, Integer> dhcpOptions =
            new DTOList<InetDHCPOptionDTO, Integer>(InetDHCPOptionDTO.class, this, true);
    private static final String NETWORK_DEVICE = "networkDevice";
    private static final String NETWORK = "network";
    private static final String NETWORK_SEGMENT = "networkSegment";

    public NetworkSegmentDTO getNetworkSegment() throws DTOFindException {
        return (NetworkSegmentDTO) getPropertyValue(NETWORK_SEGMENT);
    }

    public NetworkDeviceDto getNetworkDevice() throws DTOFindException {
        return (NetworkDeviceDto) getPropertyValue(NETWORK_DEVICE);
    }

    public InetNetworkDTO getNetwork() throws DTOFindException {
        return (InetNetworkDTO) getPropertyValue(NETWORK);
    }

    public IPHostDto() {
        // These properties hold linked ids, read and written through getObjectValue and
        // putObjectValue.
        registerProperty(NetworkDeviceDto.class, NETWORK_DEVICE, false);
        registerProperty(InetNetworkDTO.class, NETWORK, false);
        registerProperty(NetworkSegmentDTO.class, NETWORK_SEGMENT, false);
    }

    public Integer getNetworkId() {
        return (Integer) getObjectValue(NETWORK);
    }

    public String getMac() {
        return mac;
    }

    public Long getIpLong() {
        return ipLong;
    }


    public String getIp() {
        // Derived from ipLong each time; null when no IP is set.
        return ipLong != null ? IPUtils.ipLongToString(ipLong) : null;
    }

    public String getHostname() {
        return hostname;
    }


    public Integer getDeviceId() {
        return (Integer) getObjectValue(NETWORK_DEVICE);
    }

    public Integer getSegmentId() {
        return (Integer) getObjectValue(NETWORK_SEGMENT);
    }

    public DTOList<InetDHCPOptionDTO, Integer> getDhcpOptions() {
        return dhcpOptions;
    }


    public String getExternalId() {
        return externalId;
    }


    /**
     * @return the hostType
     */
    public InetHostType getHostType() {
        return hostType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }


    public void setNetworkId(Integer networkId) {
        putObjectValue(NETWORK, networkId);
    }

    public void setMac(String mac) throws InvalidMacAddress {
        // A non-empty MAC is parsed to a number and formatted back in upper case, so different
        // spellings of one address are stored alike. A bad MAC throws InvalidMacAddress before
        // anything is changed.
        if (!StringUtil.isEmpty(mac)) {
            long macLong = InternetUtils.macStringToLong(mac);
            mac = InternetUtils.macLongToString(macLong).toUpperCase();
        } else {
            // Values that StringUtil.isEmpty accepts are only trimmed; null stays null.
            if (mac != null) {
                mac = mac.trim();
            }
        }

        // Must run before the assignment, since it compares the old value with the new one.
        setModified(this.mac, mac);
        this.mac = mac;
    }


    public void setIpLong(Long ipLong) {
        setModified(this.ipLong, ipLong);
        this.ipLong = ipLong;
    }

    public void setIp(String ip) throws InvalidIPFormatException {
        // A parse failure throws before setIpLong, so the stored IP stays as it was.
        setIpLong(IPUtils.ipStringToLong2(ip));
    }

    public void setHostname(String hostname) {
        setModified(this.hostname, hostname);
        this.hostname = hostname;
    }


    public void setDeviceId(Integer deviceId) {
        putObjectValue(NETWORK_DEVICE, deviceId);
    }

    public void setSegmentId(Integer segmentId) {
        putObjectValue(NETWORK_SEGMENT, segmentId);
    }

    public void setExternalId(String externalId) {
        setModified(this.externalId, externalId);
        this.externalId = externalId;
    }

    /**
     * @param hostType the hostType to set
     */
    public void setHostType(InetHostType hostType) {
        setModified(this.hostType, hostType);
        this.hostType = hostType;
    }

    public void setSerialNumber(String serialNumber) {
        setModified(this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
    }

    /**
     * @param name a {@link String} value, representing option-name
     * @return a {@link String} value, representing option-value.
     * @throws DTOFindException
     */
    public String getOptionValue(String name) throws DTOFindException {
        Collection<InetDHCPOptionDTO> result = serachOptionsByName(name);

        // Zero matches and several matches both give null, so a duplicated option reads as absent.
        if (result.isEmpty() || (result.size() > 1)) {
            return null;
        }

        InetDHCPOptionDTO optionDto = result.iterator().next();

        return optionDto.getOptionValue();
    }

    /**
     * @param name a {@link String} value, representing option-name
     * @return a collection of @link {@link InetDHCPOptionDTO}, instances,
     * having equal option-name.
     * @throws DTOFindException
     */
    private Collection<InetDHCPOptionDTO> serachOptionsByName(final String name) throws DTOFindException {
        // Matches option names exactly and case-sensitively.
        Collection<InetDHCPOptionDTO> result = dhcpOptions.findElements(
                new DTOFinderListener<InetDHCPOptionDTO>() {
                    public boolean isValid(InetDHCPOptionDTO dto) throws DTOFindException {
                        if (dto.getName().equals(name)) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                });
        return result;
    }

    /**
     * @param name a {@link String} value, representing option-name
     * @return the id of the device linked to the option, or null if there is
     * no single option with that name.
     * @throws DTOFindException
     */
    public Integer getOptionDevice(String name) throws DTOFindException {
        Collection<InetDHCPOptionDTO> result = serachOptionsByName(name);

        // As in getOptionValue, duplicates give null.
        if (result.isEmpty() || (result.size() > 1)) {
            return null;
        }

        InetDHCPOptionDTO optionDto = result.iterator().next();

        return optionDto.getLinkedDeviceId();
    }


    /**
     * Looks up for specified option by its name and set its value if found. In
     * case when there are more than one option with designated name, all those
     * will be updated. But if there is no such option, new one such will be added.
     *
     * @param name  a {@link String} value, representing option-name
     * @param value a {@link String} value, representing option-value
     * @throws DTOFindException
     */
    @SuppressWarnings("unchecked")
    public void setOptionValue(String name, String value) throws DTOFindException {
        // Passes a null device, so this clears any device link on the matching options.
        addDhcpOption(name, value, null);
    }

    /**
     * Sets value and linked device of every option with the given name,
     * adding a new option when none exists.
     *
     * @param name     option name
     * @param value    option value
     * @param deviceId id of the linked device, may be null
     * @throws DTOFindException
     */
    public void addDhcpOption(String name, String value, Integer deviceId) throws DTOFindException {
        Collection<InetDHCPOptionDTO> result = serachOptionsByName(name);

        if (result.isEmpty()) {
            InetDHCPOptionDTO optionDto = new InetDHCPOptionDTO();
            optionDto.setName(name);
            optionDto.setOptionValue(value);
            optionDto.setLinkedDeviceId(deviceId);
            dhcpOptions.add(optionDto);
        } else {
            // Every option with this name is updated, duplicates included.
            for (InetDHCPOptionDTO optionDto : result) {
                optionDto.setOptionValue(value);
                optionDto.setLinkedDeviceId(deviceId);
            }
        }
    }

    public void removeOption(String name) throws DTOFindException {
        Collection<InetDHCPOptionDTO> result = serachOptionsByName(name);

        // Removes all options with this name; does nothing if there are none.
        dhcpOptions.removeAll(result);
    }

    @Override
    public String toString() {
        if (hostType == null) {
            if ((getIp() == null) && (getMac() == null)) {
                return "Dyamic";
            } else {
                return ((getIp() != null) ? getIp() + SLASH : EMPTY_STR) + ((getMac() != null) ? getMac() : EMPTY_STR);
            }
        }
        switch (hostType) {
            case DYNAMIC_HOST:
                return "Dynamic";
            case PSEUDO_DYNAMIC_HOST:
                // Pseudo-dynamic hosts show MAC and hostname but no IP, e.g.
                // "AA:BB:CC:DD:EE:FF/pc1".
                return ((getMac() != null) ? getMac() : EMPTY_STR) + ((getHostname() != null) ? SLASH + getHostname() : EMPTY_STR);
            case PSEUDO_STATIC_HOST:
                return ((getIp() != null) ? getIp() + SLASH : EMPTY_STR) + ((getMac() != null) ? getMac() : EMPTY_STR);
            case STATIC_HOST:
                return ((getIp() != null) ? getIp() + SLASH : EMPTY_STR) + ((getMac() != null) ? getMac() : EMPTY_STR);
        }

        // Fallback for any host type not listed above.
        return EMPTY_STR;
    }

    public int compareTo(Object o) {
        // Any argument that is not an IPHostDto throws ClassCastException.
        IPHostDto that = (IPHostDto) o;

        int result = 0;

        if (this.ipLong != null) {
            if (that.ipLong != null) {
                result = this.ipLong.compareTo(that.ipLong);
            } else {
                result = 1;
            }
        } else {
            // Two hosts without an IP compare equal.
            if (that.ipLong != null) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Returns the address for network configurating. It may be either hostname
     * or ip depending on the type of the target configuration
     *
     * @return the hostname if it is NOT null and length of trimmed value isn't zero,
     * or ip otherwise.
     */
    public String getAddress() {
        // A hostname of only whitespace falls back to the IP, which may itself be null.
        return (hostname != null) && (hostname.trim().length() > 0) ?
                hostname : getIp();
    }
}
