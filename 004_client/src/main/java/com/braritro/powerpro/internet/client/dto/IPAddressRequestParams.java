package com.braritro.powerpro.internet.client.dto;

public class IPAddressRequestParams implements java.io.Serializable {

    private java.util.ArrayList<Integer> rangesList = new java.util.ArrayList<Integer>();

    private long periodStart;
    private long periodEnd;

    public IPAddressRequestParams() {

    }

    /**
     * Copies into the existing list; a null argument throws. Passing the list from getRangesList()
     * empties it, since it is cleared before the copy.
     */
    public void setRangesList(java.util.Collection<Integer> ranges) {
        rangesList.clear();
        rangesList.addAll(ranges);
    }

    /**
     * @return the rangesList
     */
    public java.util.ArrayList<Integer> getRangesList() {
        // Returns the live list, not a copy.
        return rangesList;
    }

    /**
     * @return the periodStart
     */
    public long getPeriodStart() {
        return periodStart;
    }

    /**
     * @param periodEnd the periodEnd to set
     */
    public void setPeriodEnd(long periodEnd) {
        this.periodEnd = periodEnd;
    }

    /**
     * @param periodStart the periodStart to set
     */
    public void setPeriodStart(long periodStart) {
        this.periodStart = periodStart;
    }

    /**
     * @return the periodEnd
     */
    public long getPeriodEnd() {
        return periodEnd;
    }


}
