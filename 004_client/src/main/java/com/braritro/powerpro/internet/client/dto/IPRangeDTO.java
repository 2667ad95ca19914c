/*
 * Holds an IP range as two public long fields, begin and end, with no checks.
 */
package com.braritro.powerpro.internet.client.dto;

import java.io.Serializable;

public class IPRangeDTO implements Serializable{
    public long beginIp;
    public long endIp;
}
