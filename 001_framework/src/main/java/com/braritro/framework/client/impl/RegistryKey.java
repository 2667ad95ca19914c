/*
 * Tree node holding named child keys and an unordered, duplicate-free set of values.
 */
package com.braritro.framework.client.impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Registry key object
 */
class RegistryKey
{
    HashMap<String,RegistryKey> subkeys = new HashMap<String, RegistryKey>();
    HashSet<Object> values = new HashSet<Object>();
}
