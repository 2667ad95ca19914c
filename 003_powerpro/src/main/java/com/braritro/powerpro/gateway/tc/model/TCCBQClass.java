/*
 * CBQ tc class: the command text is TCClass's dev, parent and classid arguments, then " cbq ",
 * then the parameters produced by its CBQFlowProperties.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.powerpro.lan.mserver.CBQFlowProperties;

public class TCCBQClass extends TCClass {
    private CBQFlowProperties cbqFlowProperties;

    public TCCBQClass(TCObject parentObject, TrafficDirection direction) {
        super(parentObject, direction);
    }

    public TCCBQClass(TCObject parentObject, TrafficDirection direction, CBQFlowProperties cbqClassParams) {
        super(parentObject, direction);
        setCbqFlowProperties(cbqClassParams);
    }

    @Override
    public String generateTCParams() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.generateTCParams());
        buf.append(" cbq ");
        // Properties must be set before this is called; the two-argument constructor leaves them
        // null.
        buf.append(cbqFlowProperties.generateTCParams());
        return buf.toString();
    }

    public CBQFlowProperties getCbqFlowProperties() {
        return cbqFlowProperties;
    }

    public void setCbqFlowProperties(CBQFlowProperties cbqClassParams) {
        // Keeps a new CBQFlowProperties built from the argument rather than the caller's
        // reference; null clears the properties.
        if(cbqClassParams != null)
            this.cbqFlowProperties = new CBQFlowProperties(cbqClassParams);
        else this.cbqFlowProperties = null;
    }
}
