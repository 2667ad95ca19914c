/*
 * Called on the receiver's thread, once per datagram, for each registered listener in turn.
 */
package com.braritro.powerpro.syslog.server;

public interface SysLogPacketListener
{
	void processPacket(MessagePacket packet);
}
