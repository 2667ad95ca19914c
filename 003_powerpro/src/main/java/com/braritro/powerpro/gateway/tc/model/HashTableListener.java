/*
 * Callback interface taking a TCHashTableElement; its one method may throw IOException,
 * TCException or InvalidIPFormatException, which callers must handle.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.powerpro.gateway.tc.TCException;

import java.io.IOException;

public interface HashTableListener {

    public void elementCreated(TCHashTableElement element) throws IOException, TCException, InvalidIPFormatException;

}
