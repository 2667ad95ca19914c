/*
 * Describes one traffic limit level: its level number, whether traffic is aggregated, the maximum
 * traffic, and a service to switch to. The switch service is kept as an id under SWITCHSERVICE and
 * resolved to a BaseServiceDTO on request. Instances sort by level through compareTo, and
 * subclasses add what the limit applies to.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.framework.client.history.HistoryDTO;
import com.braritro.powerpro.servicebase.client.dto.BaseServiceDTO;

public class TrafficMetaDTO extends HistoryDTO implements Comparable<TrafficMetaDTO> {

    private Integer level;
    private boolean aggregateTraffic;
    private Long maxTraffic;

    /**
     * Shared key for the id accessors, the resolving getter and the property registration in the
     * constructor.
     */
    public final static String SWITCHSERVICE = "SWITCHSERVICE";

    public Integer getSwitchToServiceId() {
        return (Integer) getObjectValue(SWITCHSERVICE);
    }

    public void setSwitchToServiceId(Integer switchToServiceId) {
        putObjectValue(SWITCHSERVICE, switchToServiceId);
    }

    public BaseServiceDTO getSwitchToService() throws DTOFindException {
        return (BaseServiceDTO) getPropertyValue(SWITCHSERVICE);
    }


    public TrafficMetaDTO() {

        registerProperty(BaseServiceDTO.class, SWITCHSERVICE, false);
    }


    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        setModified(this.level, level);
        this.level = level;
    }

    public boolean isAggregateTraffic() {
        return aggregateTraffic;
    }

    public void setAggregateTraffic(boolean aggregateTraffic) {
        setModified(this.aggregateTraffic, aggregateTraffic);
        this.aggregateTraffic = aggregateTraffic;
    }

    public Long getMaxTraffic() {
        return maxTraffic;
    }

    public void setMaxTraffic(Long maxTraffic) {
        setModified(this.maxTraffic, maxTraffic);
        this.maxTraffic = maxTraffic;
    }

    /**
     * Entries follow the parent's text without separators, e.g. "[" + parent +
     * "level:2aggregateTraffic:truemaxTraffic:1000]".
     */
    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(32 * 9);
        returnStringBuffer.append("[");
        returnStringBuffer.append(super.toString());
        returnStringBuffer.append("level:").append(level);
        returnStringBuffer.append("aggregateTraffic:").append(aggregateTraffic);
        returnStringBuffer.append("maxTraffic:").append(maxTraffic);
        returnStringBuffer.append("]");
        return returnStringBuffer.toString();
    }

    /**
     * Orders by level ascending, so level 1 sorts before level 2. Both objects must have a level
     * set, since the comparison calls compareTo on the Integer directly.
     */
    public int compareTo(TrafficMetaDTO o) {
        return level.compareTo(o.level);
    }
}
