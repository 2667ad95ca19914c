/*
 * A map from string keys to ConnectionProperties, adding nothing to HashMap.
 */
package com.braritro.framework.client;

import java.util.HashMap;

public class ConnectionsSet extends HashMap<String,ConnectionProperties>
{

}
