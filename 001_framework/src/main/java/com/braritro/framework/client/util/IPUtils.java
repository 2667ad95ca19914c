/*
 * Converts IPv4 addresses between dotted strings and a long that packs the four 8-bit fields,
 * highest first. It also validates addresses and netmasks and derives a prefix length from an
 * address and mask. ipStringToLong is the shared parser; ipStringToLong2 and
 * ipWithPortStringToLong build on it, while checkIP reports problems as a boolean instead of
 * throwing.
 */
package com.braritro.framework.client.util;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.util.client.StringUtil;

import java.util.StringTokenizer;

public class IPUtils
{
	/**
	 * Converts the IP-Address format from Long to String
	 * 
	 * @param ip
	 *            IP-Address as Numeric
	 * @return IP-Address as String
	 */
	public static String ipLongToString (long ip)
	{
		return String.format("%1$s.%2$s.%3$s.%4$s", ip >> 24, (ip >> 16) & 0xFF, (ip >> 8) & 0xFF, ip & 0xFF);
	}

	public static String ipLongToString (Long ipl)
	{
		if(ipl == null) return null;
		return ipLongToString(ipl.longValue());
	}

	/**
	 * Converts the IP-Address format from String to Long
	 * 
	 * @param str
	 *            IP-Address as String
	 * @return Numeric
	 * @throws InvalidIPFormatException
	 */
	public static long ipStringToLong (String str) throws InvalidIPFormatException
	{
		// A null string returns 0 instead of throwing.
		if (str != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(str.trim(), ".");

			// StringTokenizer skips empty segments, so this counts only the non-empty fields
			// between dots.
			if (tokenizer.countTokens() != 4)
			{
				throw new InvalidIPFormatException(str);
			}

			long ip = 0;
			long num;

			while (tokenizer.hasMoreTokens())
			{
				try
				{
					num = Integer.parseInt(tokenizer.nextToken());
				}
				catch (NumberFormatException ex)
				{
					throw new InvalidIPFormatException(str);
				}

				if (num < 0 || num > 255)
				{
					throw new InvalidIPFormatException(str);
				}

				ip = ip << 8;
				ip |= num;
			}

			return ip;
		}
		else
		{
			return 0;
		}
	}

	public static Long ipStringToLong2 (String str) throws InvalidIPFormatException
	{
		if(str == null) return null;
		return new Long(ipStringToLong(str));
	}

	public static boolean checkIP (final String ip, boolean acceptEmpty)
	{
		if (acceptEmpty && StringUtil.isEmpty(ip))
			return true;

		if (StringUtil.isEmpty(ip))
			return false;

		// Leading and trailing dots are rejected here because the tokenizer below would silently
		// ignore them.
		if (ip.charAt(0) == '.' || ip.charAt(ip.length() - 1) == '.')
			return false;

		StringTokenizer tok = new StringTokenizer(ip, ".");
		if (tok.countTokens() != 4)
			return false;

		while (tok.hasMoreTokens())
		{
			final String token = tok.nextToken();

			try
			{
				int i = Integer.parseInt(token);
				if (i < 0 || i > 255)
					return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}

	public static int calcualateMaskFields(long netAddress, long netMask)
	{
		int maskBits = 0;
		long tmp = (netAddress | netMask ^ 0xFFFFFFFFL) - netAddress;
		while (tmp > 0)
		{
			tmp /= 2;
			maskBits++;
		}

		return 32 - maskBits;
	}
	
	
	public static long ipWithPortStringToLong (String ipstr) throws InvalidIPFormatException
	{

		try
		{
			long ipLong = 0;

			int index = ipstr.indexOf("/");
			// Only the text before the first '/' is parsed. With no '/' or a null string, the
			// exception raised here is wrapped in InvalidIPFormatException below.
			ipstr = ipstr.substring(0, index);

			ipLong = IPUtils.ipStringToLong(ipstr);
			return ipLong;
		}
		catch (Exception e)
		{
			// A parser failure is rethrown as is rather than wrapped a second time.
			if (e instanceof InvalidIPFormatException)
				throw (InvalidIPFormatException)e;
			
			throw new InvalidIPFormatException(e);
		}
	}

	public static boolean isValidNetMask (String mask)
	{

		// A non-numeric field throws NumberFormatException out of this method, and any tokens
		// after the fourth are ignored.
		StringTokenizer st = new StringTokenizer(mask, ".");
		int[] tetra = new int[4];

		for (int i = 0; i < 4; i++)
		{
			if (!st.hasMoreTokens())
				return false;
			tetra[i] = Integer.parseInt(st.nextToken());
		}

		boolean prevTetraIsBelow255 = false;

		for (int i = 0; i < 4; i++)
		{
			if (!prevTetraIsBelow255 && tetra[i] == 255)
			{
				continue;
			}
			else if (tetra[i] == 0)
			{
				prevTetraIsBelow255 = true;
				continue;
			}
			else if (prevTetraIsBelow255)
			{
				return false;
			}
			else
			{
				// The flag is set before the value check, so a partial field such as 192 also
				// forces every later field to be 0.
				prevTetraIsBelow255 = tetra[i] != 255;

				if (tetra[i] != 128 && tetra[i] != 192 && tetra[i] != 224 && tetra[i] != 240 && tetra[i] != 248
						&& tetra[i] != 252 && tetra[i] != 254)
				{
					return false;
				}
			}
		}

		return true;
	}


}
