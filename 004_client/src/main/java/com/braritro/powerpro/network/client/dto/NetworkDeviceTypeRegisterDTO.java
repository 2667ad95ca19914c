/*
 * Declares a transfer type that adds no fields or methods to IntegerIdDTO and inherits all its
 * state.
 */
package com.braritro.powerpro.network.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

public class NetworkDeviceTypeRegisterDTO extends IntegerIdDTO
{
}
