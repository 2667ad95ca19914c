/*
 * Carries the traffic account of one row for one time interval: consumed, period and extra
 * amounts, a coefficient, and whether the account is open. Unlike the meta DTOs, its setters
 * record no modification. The interval is never null, because the initializer and setInterval both
 * substitute an empty TimeInterval(null, null).
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.TimeInterval;
import com.braritro.framework.client.base.LongIdDTO;

public class TrafficRowAccountDTO extends LongIdDTO {
    private TimeInterval interval = new TimeInterval(null, null);
    private boolean open;
    private Long consumedTraffic;
    private double coefficient;
    private String rowIdentifier;
    private long periodTraffic;
    private Long extraTraffic;
    private Long extraConsumed;

    public double getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(double coefficient) {
        this.coefficient = coefficient;
    }

    public String getRowIdentifier() {
        return rowIdentifier;
    }

    public void setRowIdentifier(String rowIdentifier) {
        this.rowIdentifier = rowIdentifier;
    }

    public long getPeriodTraffic() {
        return periodTraffic;
    }

    public TimeInterval getInterval() {
        return interval;
    }

    public boolean isOpen() {
        return open;
    }

    public Long getConsumedTraffic() {
        return consumedTraffic;
    }

    public Long getExtraTraffic() {
        return extraTraffic;
    }

    public Long getExtraConsumed() {
        return extraConsumed;
    }

    public void setPeriodTraffic(long periodTraffic) {
        this.periodTraffic = periodTraffic;
    }

    public void setInterval(TimeInterval interval) {
        // The null replacement matters because equals and toString call methods on interval
        // without checking it.
        this.interval = (interval != null) ? interval : new TimeInterval(null, null);
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setConsumedTraffic(Long consumedTraffic) {
        this.consumedTraffic = consumedTraffic;
    }

    public void setExtraTraffic(Long extraTraffic) {
        this.extraTraffic = extraTraffic;
    }

    public void setExtraConsumed(Long extraConsumed) {
        this.extraConsumed = extraConsumed;
    }

    /**
     * Checks identity, type and the parent's equality, then interval, open flag, coefficient,
     * rowIdentifier and periodTraffic. consumedTraffic, extraTraffic and extraConsumed are not
     * compared, so two accounts differing only in those count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if( !(obj instanceof TrafficRowAccountDTO) ) return false;
        if( !super.equals(obj) ) return false;
        TrafficRowAccountDTO that = (TrafficRowAccountDTO) obj;

        if( !that.interval.equals(interval) ) return false;
        if (that.open != open) return false;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, unlike comparing
        // with ==.
        if (Double.doubleToLongBits(that.coefficient) != Double.doubleToLongBits(coefficient))
            return false;
        // Two null identifiers match; a null and a non-null identifier do not.
        if (that.rowIdentifier == null ? rowIdentifier != null : !that.rowIdentifier.equals(rowIdentifier))
            return false;
        if (that.periodTraffic != periodTraffic) return false;
        return true;
    }
    
    /**
     * The text omits extraTraffic and extraConsumed, and entries are joined without separators.
     */
    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(32 * 9);
        returnStringBuffer.append("[");
        returnStringBuffer.append("id:").append(getId());
        returnStringBuffer.append("consumedTraffic:").append(consumedTraffic);
        returnStringBuffer.append("interval:").append(interval.toString());
        returnStringBuffer.append("open:").append(open);
        returnStringBuffer.append("coefficient:").append(coefficient);
        returnStringBuffer.append("rowIdentifier:").append(rowIdentifier);
        returnStringBuffer.append("periodTraffic:").append(periodTraffic);
        returnStringBuffer.append("]");
        return returnStringBuffer.toString();
    }
}
