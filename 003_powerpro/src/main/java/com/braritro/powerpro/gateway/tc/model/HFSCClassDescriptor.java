/*
 * Holds HFSC service curves and renders them as tc class arguments. The two-argument constructor
 * gives a single sc curve, and the three-argument one gives separate rt and ls curves. Both may
 * add an ul upper limit. generateParamsString chooses which curves appear, using the class it is
 * given to test for a leaf.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.powerpro.lan.mserver.HFSCServiceCurve;

public class HFSCClassDescriptor {
    private static final String SPACE = " ";
    private HFSCServiceCurve realTime;

    private HFSCServiceCurve linkSharing;

    private HFSCServiceCurve serviceCurve;


    private HFSCServiceCurve upperLimit;


    public HFSCClassDescriptor(HFSCServiceCurve serviceCurve, HFSCServiceCurve upperLimit) {
        this.serviceCurve = serviceCurve;
        this.upperLimit = upperLimit;
    }

    public HFSCClassDescriptor(HFSCServiceCurve realTime, HFSCServiceCurve linkSharing, HFSCServiceCurve upperLimit) {
        this.realTime = realTime;
        this.linkSharing = linkSharing;
        this.upperLimit = upperLimit;
    }

    /**
     * Writes " <curve>  rate r", inserting " umax u dmax d" before the rate only when umax is set.
     * dmax is then printed even if it is null.
     */
    private void appendServiceCurveParameters(String curve, HFSCServiceCurve serviceCurve, StringBuilder buf) {
        buf.append(SPACE).append(curve).append(SPACE);
        if (serviceCurve.getUmax() != null) {
            buf.append(" umax ").append(serviceCurve.getUmax());
            buf.append(" dmax ").append(serviceCurve.getDmax());
        }
        buf.append(" rate ").append(serviceCurve.getRate());
    }

    public String generateParamsString(TCHFSCClass hfscClass) {
        StringBuilder buf = new StringBuilder();
        // A set sc curve wins outright. Otherwise rt and ls are written only for leaf classes, so
        // a non-leaf class without sc gets just ul, or an empty string. In the leaf branch
        // linkSharing must be set, and rt is optional.
        if(serviceCurve != null) {
            appendServiceCurveParameters("sc", serviceCurve, buf);
        }
        else if(hfscClass.isLeafObject()) {
            if(realTime != null)
                appendServiceCurveParameters("rt", realTime, buf);
            appendServiceCurveParameters("ls", linkSharing, buf);
        }
        if(upperLimit != null)
            appendServiceCurveParameters("ul", upperLimit, buf);
        return buf.toString();
    }

    public HFSCServiceCurve getLinkSharing() {
        return linkSharing;
    }

    public HFSCServiceCurve getRealTime() {
        return realTime;
    }

    public HFSCServiceCurve getServiceCurve() {
        return serviceCurve;
    }

    public HFSCServiceCurve getUpperLimit() {
        return upperLimit;
    }
}
