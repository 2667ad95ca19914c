/*
 * HFSC queue that creates its default class during construction, either on an interface or under a
 * parent class. The command names that class's handle as the default class.
 */
package com.braritro.powerpro.gateway.tc.model;

public class TCHFSCQueue extends TCQueue {
    private TCHFSCClass defaultClass;

    public TCHFSCQueue(String intfName, TrafficDirection direction) {
        super("hfsc", intfName);
        // Created after super so getParentQueue resolves to this queue and the sub-handle comes
        // from it.
        defaultClass = new TCHFSCClass(this, direction);
    }

    public TCHFSCQueue(TCClass parentClass, TrafficDirection direction) {
        super("hfsc", parentClass);
        defaultClass = new TCHFSCClass(this, direction);
    }

    @Override
    public String generateTCParams() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.generateTCParams());
        // The raw handle number is used, so handle 1 gives " default 1".
        builder.append(" default ").append(defaultClass.getHandle());
        return builder.toString();
    }

    public TCHFSCClass getDefaultClass() {
        return defaultClass;
    }
}
