/*
 * Base for tc classes, which sit under a queue or under another class. At construction each class
 * takes a sub-handle from TCQueueHandleUtil on its owning queue, and removeObject gives it back. A
 * class tracks the filters that point at it and drops each one when that filter reports its
 * removal. It also builds the dev, parent and classid arguments that subclasses extend.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.powerpro.gateway.tc.TCQueueHandleUtil;
import com.braritro.powerpro.lan.mserver.FlowDescriptor;

import java.util.ArrayList;

public abstract class TCClass extends TCObject {

    private FlowDescriptor flowDescription;

    private TrafficDirection direction;

    private ArrayList<TCFilter> filters = new ArrayList<TCFilter>();

    private int handle;

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    /**
     * Registered on every filter in addFilter; when a filter reports removal it is taken out of
     * the list, and non-filter objects are ignored.
     */
    private TCObjectRemoveListener filterRemoveListener = new TCObjectRemoveListener() {
        @Override
        public void objectRemoved(TCObject object) {
            if(object instanceof TCFilter)
                filters.remove(object);
        }
    };

    protected TCClass(TCObject parentObject, TrafficDirection direction) {
        super(parentObject);
        this.direction = direction;
        // getParentQueue runs inside the constructor, so the parent chain must already lead to a
        // queue with a handle.
        handle = TCQueueHandleUtil.requestSubhandle(getParentQueue().getHandle());
    }

    public void addFilter(TCFilter filter) {
        filter.addRemoveListener(filterRemoveListener);
        filters.add(filter);
    }

    @Override
    public String generateTCParams() {
        StringBuilder buf = new StringBuilder();
        buf.append(" dev ").append(getParentQueue().getIntfName());
        // Adding names the direct parent, which may be a class, while removal below names the
        // owning queue instead.
        buf.append(" parent ").append(getParentObject().getHandleAsString());
        buf.append(" classid ").append(getHandleAsString());
        return buf.toString();
    }

    @Override
    public String generateTCRemoveParams() {
        StringBuilder buf = new StringBuilder();
        buf.append(" dev ").append(getParentQueue().getIntfName());
        buf.append(" parent ").append(getParentQueue().getHandleAsString());
        buf.append(" classid ").append(getHandleAsString());
        return buf.toString();
    }

    public TrafficDirection getDirection() {
        return direction;
    }

    public FlowDescriptor getFlowDescription() {
        return flowDescription;
    }

    public ArrayList<TCFilter> getFlowFilters() {
        // Returns the live list, not a copy, so callers see and can change the tracked filters.
        return filters;
    }

    @Override
    public String getHandleAsString() {
        // The number is appended in decimal: a queue string "1:" and handle 10 give "1:10".
        return getParentQueue().getHandleAsString() + handle;
    }

    public TCQueue getParentQueue() {
        // Walks up through nested classes to the first non-class parent; that parent must be a
        // TCQueue or the cast fails.
        TCObject parent = getParentObject();
        if(parent instanceof TCClass) {
            return ((TCClass)parent).getParentQueue();
        }
        return (TCQueue)parent;
    }

    @Override
    public void removeObject() {
        // The object is removed first, and the sub-handle is released only afterwards.
        super.removeObject();
        TCQueueHandleUtil.releaseSubHandle(getParentQueue().getHandle(), handle);
    }

    public void setDirection(TrafficDirection direction) {
        this.direction = direction;
    }

    public void setFlowDescription(FlowDescriptor flowDescription) {
        this.flowDescription = flowDescription;
    }
}
