/*
 * HFSC class: appends " hfsc " and the descriptor's curve text, passing itself so the descriptor
 * can test whether it is a leaf.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCHFSCClass extends TCClass {

    private HFSCClassDescriptor hfscParams;

    public TCHFSCClass(TCObject parentObject, TrafficDirection direction) {
        super(parentObject, direction);
    }

    @Override
    public String generateTCParams() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.generateTCParams());
        buf.append(" hfsc ");
        // hfscParams must be set first; the constructor leaves it null.
        buf.append(hfscParams.generateParamsString(this));
        return buf.toString();
    }

    public HFSCClassDescriptor getHfscParams() {
        return hfscParams;
    }

    public void setHfscParams(HFSCClassDescriptor hfscParams) {
        this.hfscParams = hfscParams;
    }
}
