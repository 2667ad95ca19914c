/*
 * Base for tc filters attached to a queue and optionally pointing at a class. The constructor
 * registers the filter with that class, so the class can track it. The generic arguments are dev,
 * parent, protocol ip and pref. appendHandle lets each subclass decide whether a handle follows
 * when the filter is added.
 */
package com.braritro.powerpro.gateway.tc.model;

public abstract class TCFilter extends TCObject {

    private int pref;

    private TCClass flow;

    public TCFilter(TCQueue parentQueue, TCClass flow, int pref) {
        super(parentQueue);
        this.flow = flow;
        // With a null class the filter is not registered anywhere.
        if(flow != null)
            flow.addFilter(this);
        setPref(pref);
    }

    protected abstract boolean appendHandle();

    @Override
    public String generateTCParams() {
        StringBuilder builder = new StringBuilder();
        builder.append(" dev ").append(getParentQueue().getIntfName());
        builder.append(" parent ").append(getParentQueue().getHandleAsString());
        builder.append(" protocol ip ");
        builder.append(" pref ").append(pref);
        // A handle is written only when the subclass asks for it and it is not null.
        if(appendHandle()) {
            String strHandle = getHandleAsString();
            if(strHandle != null)
               builder.append(" handle ").append(strHandle);
        }
        return builder.toString();
    }

    @Override
    public String generateTCRemoveParams() {
        StringBuilder builder = new StringBuilder();
        builder.append(" dev ").append(getParentQueue().getIntfName());
        builder.append(" parent ").append(getParentQueue().getHandleAsString());
        builder.append(" protocol ip ");
        builder.append(" pref ").append(pref);
        // Removal always appends the handle, even when it is null; TCFWFilter overrides this.
        builder.append(" handle ").append(getHandleAsString());
        return builder.toString();
    }

    public TCClass getFlow() {
        return flow;
    }

    public TCQueue getParentQueue() {
        // The constructor accepts only a TCQueue as parent, so the cast matches what was passed
        // in.
        return (TCQueue)getParentObject();
    }

    public int getPref() {
        return pref;
    }

    public void setPref(int pref) {
        this.pref = pref;
    }


}
