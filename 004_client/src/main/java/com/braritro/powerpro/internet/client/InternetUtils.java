/*
 * Converts MAC addresses between colon-separated hex text, int byte arrays and 48-bit longs, and
 * validates MAC text. It converts traffic amounts in KB to and from text with KB, MB or GB units,
 * and tests whether an IPv4 address lies inside a network. The public MAC methods split the text
 * on colons and hand the tokenizer to private overloads, which parse it and throw
 * InvalidMacAddress on bad groups. All members are static and share no state.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.util.IPUtils;
import com.braritro.framework.util.client.StringUtil;
import com.braritro.powerpro.internet.client.dto.InetNetworkDTO;

import java.util.StringTokenizer;

public class InternetUtils {
	
	public static long macStringToLong(String mac) throws InvalidMacAddress{
		StringTokenizer macTokenizer = new StringTokenizer(mac, ":", false);
		return macStringToLong(macTokenizer, mac);
	}

	public static int[] macStringToByte(String mac) throws InvalidMacAddress{
		StringTokenizer macTokenizer = new StringTokenizer(mac, ":", false);
		return macStringToByte(macTokenizer, mac);
	}
	
	/**
	 * Needs at least six entries and prints each as two lower-case hex digits; it is the inverse
	 * of macStringToByte.
	 */
	public static String macByteToString(int[] mac){
		return String.format("%1$02x:%2$02x:%3$02x:%4$02x:%5$02x:%6$02x"//$NON-NLS-1$
				, mac[0]
				, mac[1]
				, mac[2]
				, mac[3]
				, mac[4]
				, mac[5]);
	}
	
	/**
	 * Each group is parsed as hex and must lie between 0 and 255, so a group like -1 is caught by
	 * the range check. More than six groups fail, but fewer leave the trailing bytes zero, so
	 * aa:bb yields aa:bb:00:00:00:00.
	 */
	private static int[] macStringToByte(StringTokenizer macTokenizer, String mac) throws InvalidMacAddress{
		int[] byteMac = new int[6];
		int macToken = 0;
		int index = 0;
		while ((macTokenizer.hasMoreTokens()) && (index < byteMac.length)){
			try{
				macToken = Integer.parseInt(macTokenizer.nextToken(), 16);
			}catch (NumberFormatException ex){
				throw new InvalidMacAddress(mac);
			}
			if ((macToken < 0) || (macToken > 255))
				throw new InvalidMacAddress(mac);
			byteMac[index++] = macToken;
		}
		if (macTokenizer.hasMoreTokens()){
			throw new InvalidMacAddress(mac);
		}
		return byteMac;
		
	}

	private static long macStringToLong(StringTokenizer macTokenizer, String mac) throws InvalidMacAddress{
		long lmac = 0;
		int[] intMac = macStringToByte(macTokenizer, mac);
		for (int i=0;i<6;i++){
			// Shifts in one byte per pass, so 00:1a:2b:3c:4d:5e becomes 0x001A2B3C4D5E in the low
			// 48 bits.
			lmac = (lmac << 8) | intMac[i];
		}
		return lmac;
	}
	
	/**
	 * Reads the low byte first and prepends each byte, with a colon between bytes, so the output
	 * runs most significant first. Bits above 48 are dropped.
	 */
	public static String macLongToString(long mac) {
		String strMac = "";
		for (int i=0;i < 6; i++){
			String macToken = String.format("%1$02x", mac & 0xFF); //$NON-NLS-1$
			strMac = macToken + strMac;
			mac = mac >> 8;
			if (i < 5)
				strMac = ":" + strMac; //$NON-NLS-1$
		}
		return strMac;
	}

	public static boolean checkMac(String macAddress, boolean canBeEmpty) {
		if (canBeEmpty && StringUtil.isEmpty(macAddress))
			return true;
		if (macAddress != null){
			StringTokenizer macTokenizer = new StringTokenizer(macAddress, ":", false);
			// This exact count check is what rejects short addresses, which the parser alone would
			// pad with zeros.
			if (macTokenizer.countTokens() != 6)
				return false;
			try{
				macStringToLong(macTokenizer, macAddress);
			}catch (InvalidMacAddress ex){
				return false;
			}
		}else
			return false;
		return true;
	}
	
	/**
	 * The result is in KB. Example: 120 MB gives digits 120 and unit MB, so the result is 122880.
	 * Text starting with a non-digit, a bare number with no unit, or an unknown unit returns null.
	 */
	public static Long strTrafficToLong(String text){
		// Supports:
		// # 12KB, 120 MB , 120 GB
		if (StringUtil.isEmpty(text))
			return null;
		
		Long result = null;
		text = text.trim();
		// Parse digits
		int idx=0;
		StringBuilder digits = new StringBuilder();
		StringBuilder suffix = new StringBuilder();
		for (char c: text.toUpperCase().toCharArray()){
			if (!Character.isDigit(c)){
				if (idx==0)
					break;
				// The digits are converted once, at the first non-digit. After that, spaces are
				// skipped and all other characters form the unit.
				if (result == null){
					result = Long.parseLong(digits.toString());
				}
				if (!Character.isSpaceChar(c))
					suffix.append(Character.toUpperCase(c));
			}else{
				digits.append(c);
				idx++;
			}
		}
		if (result != null){
			if ("GB".equals(suffix.toString())) //$NON-NLS-1$
				result = result * 1024 * 1024;
			else if ("MB".equals(suffix.toString())) //$NON-NLS-1$
				result = result * 1024;
			else if ("KB".equals(suffix.toString())){ //$NON-NLS-1$
				// do nothing, that's the default
			}else
				return null;
		}		
		
		return result;
	}

	/**
	 * Input is in KB, and null or -1 means unlimited. The unit steps up only when the value
	 * divides exactly, so 2097152 prints 2GB and 1536 prints 1536KB.
	 */
	public static String getTrafficAsString(Long traffic) {
		long maxTraffic = traffic != null ? traffic : -1;
		if (maxTraffic == -1)
			return "unlimited";
		String suffix="KB";	 //$NON-NLS-1$
		if (maxTraffic % 1024 == 0){
			maxTraffic=maxTraffic/1024;
			suffix="MB"; //$NON-NLS-1$
		}
		if (maxTraffic % 1024 == 0){
			maxTraffic=maxTraffic/1024;
			suffix="GB"; //$NON-NLS-1$
		}
		return maxTraffic+suffix;
	}

	/**
	 * Scales whenever the value reaches 1024 and prints two decimals in the default locale, so
	 * 1536 gives 1.50MB. Values beyond GB stay in GB, and null or -1 gives an empty string.
	 */
	public static String getTrafficAsDoubleString(Long longTraffic) {
		double traffic = longTraffic != null ? longTraffic : -1;
		if (traffic == -1)
			return "";
		String suffix="KB";	 //$NON-NLS-1$
		if (traffic/1024 >= 1){
			traffic = traffic / 1024;
			suffix="MB"; //$NON-NLS-1$
		}
		if (traffic/1024 >= 1){
			traffic = traffic / 1024;
			suffix="GB"; //$NON-NLS-1$
		}
		return String.format("%1$.2f%2$s", traffic, suffix); //$NON-NLS-1$
	}
	
	public static boolean isIpFromNetwork(String ip, InetNetworkDTO net) throws Exception{
		long ipi = IPUtils.ipStringToLong(ip);
		long realNetMask = net.getNetworkMask();
		long netAddress = net.getNetworkAddress() & realNetMask;
		long broadcast = 0;
		// host bits are the trailing zero bits of the mask, at most 32 of them
		for (long i=realNetMask; i%2 == 0 && broadcast < 0xFFFFFFFFL; i = i/2){
			broadcast = broadcast*2+1;
		}
		broadcast = broadcast | netAddress;
		return (netAddress <= ipi) && (broadcast >= ipi);
	}

	/**
	 * Pads to 12 characters with trailing zeros, then inserts colons at offsets 2, 5, 8 and so on
	 * until the text is 17 characters. So 001a2b3c4d becomes 00:1a:2b:3c:4d:00, and null returns
	 * null.
	 */
	public static String fixMac(String mac) {
		while (mac != null && mac.length() < 12)
			mac+="0";
		mac = mac != null ? mac.trim() : null;
		if (mac != null){
			StringBuilder macSb = new StringBuilder(mac);
			int idx = 2;
			while (macSb.length() < 17){
				macSb.insert(idx, ":");
				idx+=3;
			}
			return macSb.toString();
		}
		return null;
	}
}
