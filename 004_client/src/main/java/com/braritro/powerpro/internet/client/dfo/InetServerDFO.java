/*
 * Extends the SNMP device transfer object with an untyped set of services that starts empty and is
 * filled in place through its getter.
 */
package com.braritro.powerpro.internet.client.dfo;

public class InetServerDFO extends SNMPNetDeviceDFO {

    private java.util.HashSet services = new java.util.HashSet();

    public InetServerDFO() {
    }

    public java.util.HashSet getServices() {
        return services;
    }
}
