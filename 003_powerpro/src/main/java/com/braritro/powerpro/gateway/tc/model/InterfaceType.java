package com.braritro.powerpro.gateway.tc.model;

/**
 * Role an interface plays in traffic control setup.
 */
public enum InterfaceType {

    /**
     * Internal Network interface.
     */
    Internal,

    /**
     * External gateway interface
     */
    External,

    Virtual,

    VirtualLocal


}
