/*
 * Splits the text into words and scans them left to right, filling a map with the timestamp, the
 * device type and the key-value pairs. For "a: b: c x:" only "b:" maps to "c". The word "a:" is
 * followed by a key, and "x:" has no next word.
 */
package com.braritro.powerpro.syslog.server;

import com.braritro.powerpro.internet.mserver.syslog.SyslogMessageUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Reads the properties of a syslog message of the form "... key: value key: value ...". A word
 * that ends with ':' is a key when the next word is neither a key nor a device type, and that next
 * word is its value.
 * [host] or [modem] in the text gives the device type; the packet's arrival time is kept under
 * PACKET_TIMESTAMP.
 */
public class SyslogMessageParser
{
	public static HashMap<String, Object> parseMessage(MessagePacket packet) throws UnsupportedEncodingException
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(SyslogMessageUtil.PACKET_TIMESTAMP, packet.getTimeStamp());
		// The text is decoded as UTF-8. Empty data trims to an empty string that splits into a
		// single empty word, so the map holds only the timestamp.
		String[] words = new String(packet.getData(), "utf-8").trim().split("\\s+");
		for (int i = 0; i < words.length; i++)
		{
			String word = words[i];
			if (isDeviceType(word))
			{
				// Keys are stored with their trailing colon. A later device type, or a repeated
				// key, overwrites the earlier value.
				result.put(SyslogMessageUtil.DEVICE_TYPE, word);
			}
			else if (word.length() > 1 && word.endsWith(":") && i + 1 < words.length && !words[i + 1].endsWith(":") && !isDeviceType(words[i + 1]))
			{
				// The pre-increment consumes the value, so a value word is never tested as a key
				// or a device type itself. A lone ":" is skipped by the length check.
				result.put(word, words[++i]);
			}
		}
		return result;
	}

	private static boolean isDeviceType(String word)
	{
		return word.equals(SyslogMessageUtil.DEVICE_TYPE_HOST) || word.equals(SyslogMessageUtil.DEVICE_TYPE_MODEM);
	}
}
