/*
 * Declares no members; id and change tracking come from IntegerIdDTO alone.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

public class InetDDNSForwardZoneDTO extends IntegerIdDTO
{
}
