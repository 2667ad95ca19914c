/*
 * Holds a row identifier and a MAC address as a bean. It is built either through the two-argument
 * constructor or through the no-argument one plus setters. It adds no behaviour to
 * GatewayResponse.
 */
package com.braritro.powerpro.lan.mserver;

/**
 * Tells the server that the lease of a row has become active for a MAC address.
 */
public class LeaseActivatedNotification extends GatewayResponse {
    private String rowIdentifier;
    private String mac;

    /**
     * Leaves both fields null until the setters run.
     */
    public LeaseActivatedNotification() {
    }

    /**
     * Stores both values as given, with no checks; either may be null.
     */
    public LeaseActivatedNotification(String rowIdentifier, String mac) {
        this.rowIdentifier = rowIdentifier;
        this.mac = mac;
    }

    public String getRowIdentifier() {
        return rowIdentifier;
    }

    public void setRowIdentifier(String rowIdentifier) {
        this.rowIdentifier = rowIdentifier;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
