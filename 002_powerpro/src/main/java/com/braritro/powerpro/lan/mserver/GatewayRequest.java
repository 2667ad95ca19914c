/*
 * Base type for gateway requests, adding nothing to InfoPacket.
 */
package com.braritro.powerpro.lan.mserver;

import com.braritro.powerpro.internet.mserver.InfoPacket;

public class GatewayRequest extends InfoPacket {

}
