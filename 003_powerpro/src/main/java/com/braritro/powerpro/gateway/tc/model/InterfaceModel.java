/*
 * Mutable holder for one interface: its type, its name and two queues, root and shaper. The
 * constructor sets only type and name, so both queues stay null until their setters are called.
 */
package com.braritro.powerpro.gateway.tc.model;

public class InterfaceModel {

    private InterfaceType interfaceType;

    private String name;

    private TCQueue rootQueue;

    private TCQueue shaperQueue;


    public InterfaceModel(InterfaceType interfaceType, String name) {
        this.interfaceType = interfaceType;
        this.name = name;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public String getName() {
        return name;
    }

    public TCQueue getShaperQueue() {
        return shaperQueue;
    }

    public TCQueue getRootQueue() {
        return rootQueue;
    }

    public void setRootQueue(TCQueue rootQueue) {
        this.rootQueue = rootQueue;
    }

    public void setInterfaceType(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShaperQueue(TCQueue shaperQueue) {
        this.shaperQueue = shaperQueue;
    }


}
