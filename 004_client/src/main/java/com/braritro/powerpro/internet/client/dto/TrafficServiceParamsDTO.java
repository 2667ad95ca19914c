/*
 * Pairs a flag for transferring extra traffic with a list of per-service traffic metadata.
 * getTrafficMeta returns the field itself, so callers add and remove entries directly.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.BaseDTO;

import java.util.ArrayList;

public class TrafficServiceParamsDTO extends BaseDTO {
    private boolean transferExtraTraffic;
    private ArrayList<TrafficServiceMetaDTO> trafficMeta = new ArrayList<TrafficServiceMetaDTO>();

    public void setTransferExtraTraffic(boolean transferExtraTraffic) {
        this.transferExtraTraffic = transferExtraTraffic;
    }

    public boolean isTransferExtraTraffic() {
        return transferExtraTraffic;
    }

    public ArrayList getTrafficMeta() {
        return trafficMeta;
    }


}
