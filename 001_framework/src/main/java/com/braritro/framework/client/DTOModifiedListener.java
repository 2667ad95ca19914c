/*
 * Callback interface that is told about a DTO that has been modified.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.base.NumberIdDTO;

public interface DTOModifiedListener
{

    public void dtoModified(NumberIdDTO dto);
}
