/*
 * Pairs an IP host with a network device row. The row starts as a new empty object, and the setter
 * replaces it without marking anything modified.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.powerpro.network.client.dto.NetDeviceRowsDto;

public class IPDeviceLinkDTO extends IPHostDto {

    private NetDeviceRowsDto netDevRowDto = new NetDeviceRowsDto();

    public NetDeviceRowsDto getNetDevRowDto() {
        return netDevRowDto;
    }

    public void setNetDevRowDto(NetDeviceRowsDto netDevRowDto) {
        this.netDevRowDto = netDevRowDto;
    }
}
