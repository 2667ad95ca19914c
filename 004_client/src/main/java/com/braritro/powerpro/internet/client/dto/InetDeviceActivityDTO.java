/*
 * An IntegerIdDTO subtype with nothing added; it differs only by type.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

public class InetDeviceActivityDTO extends IntegerIdDTO
{
}
