/*
 * fw-classifier filter: the firewall mark is written as the handle, followed by "fw" and, when a
 * class is linked, "flowid" with that class's handle. The mark starts at 0 until setFwmark is
 * called.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCFWFilter extends TCFilter {

    private int fwmark;

    public TCFWFilter(TCQueue parentQueue, TCClass flow, int pref) {
        super(parentQueue, flow, pref);
    }

    @Override
    protected boolean appendHandle() {
        // The generic handle is suppressed because the fwmark is written in its place below.
        return false;
    }

    @Override
    public String getHandleAsString() {
        return null;
    }

    @Override
    public String generateTCParams() {
        StringBuilder buf = new StringBuilder(super.generateTCParams());
        // A mark of 5 and class "1:10" give "... handle 5 fw flowid 1:10".
        buf.append(" handle ").append(fwmark).append(" fw");
        if(getFlow() != null)
            buf.append(" flowid ").append(getFlow().getHandleAsString());
        return buf.toString();
    }

    /**
     * The fwmark is the handle, followed by the filter kind, as in generateTCParams; the generic
     * parameters carry no handle.
     */
    @Override
    public String generateTCRemoveParams() {
        StringBuilder buf = new StringBuilder(super.generateTCParams());
        buf.append(" handle ").append(fwmark).append(" fw");
        return buf.toString();
    }

    public int getFwmark() {
        return fwmark;
    }

    public void setFwmark(int fwmark) {
        this.fwmark = fwmark;
    }
}
