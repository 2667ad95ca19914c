/*
 * Subclasses IntegerIdDTO without adding members, so all data and behaviour come from that base
 * class.
 */
package com.braritro.powerpro.servicebase.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

public class BaseServiceDTO extends IntegerIdDTO
{
}
