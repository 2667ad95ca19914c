/*
 * Declares no members, so it behaves exactly like IPNetDeviceDFO under its own type.
 */
package com.braritro.powerpro.internet.client.dfo;

public class SNMPNetDeviceDFO extends IPNetDeviceDFO
{
}
