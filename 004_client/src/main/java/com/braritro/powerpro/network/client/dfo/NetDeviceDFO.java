package com.braritro.powerpro.network.client.dfo;

import java.io.Serializable;

/**
 * Root of the network device transfer objects.
 */
public class NetDeviceDFO implements Serializable
{
}
