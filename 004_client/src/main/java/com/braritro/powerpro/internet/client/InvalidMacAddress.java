/*
 * An exception whose message embeds the rejected MAC text; the InternetUtils MAC parsers throw it.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.exception.BrariTroException;

import java.io.Serializable;

public class InvalidMacAddress extends BrariTroException {

	public InvalidMacAddress(String macAddress) {
		super(String.format("Invalid mac address %1$s", macAddress), null, new Serializable[0]); //$NON-NLS-1$
	}
}
