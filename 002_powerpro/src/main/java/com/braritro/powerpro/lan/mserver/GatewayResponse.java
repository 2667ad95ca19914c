/*
 * Base type for gateway responses, adding nothing to ResponsePacket.
 */
package com.braritro.powerpro.lan.mserver;

import com.braritro.powerpro.internet.mserver.ResponsePacket;

public class GatewayResponse extends ResponsePacket {

}
