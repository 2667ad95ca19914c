/*
 * Enumerates four host kinds and gives each a localized display name. It also converts between
 * arrays of kinds and an int bit set, where bit n stands for the constant with ordinal n.
 */
package com.braritro.powerpro.internet.client;

import java.util.ArrayList;

public enum InetHostType {
	
	DYNAMIC_HOST,
	PSEUDO_DYNAMIC_HOST,
	PSEUDO_STATIC_HOST,
	STATIC_HOST;
	
	/**
	 * The names are fetched once, at class initialization, using the locale current then. They
	 * must stay in the same order as the constants.
	 */
	private static final String[] typeNames = new String[] {
		Messages.getString(
				"InetHostType.0"), Messages.getString("InetHostType.1"), //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getString("InetHostType.2"), Messages.getString("InetHostType.3")};  //$NON-NLS-1$ //$NON-NLS-2$
	
	public String toString(){
		return typeNames[this.ordinal()];
	}
	
	/**
	 * Example: 9 has bits 0 and 3 set, giving [DYNAMIC_HOST, STATIC_HOST]. Bits above 3 are
	 * ignored, and 0 gives an empty array.
	 */
	public static InetHostType[] fromSet(int inetHostTypeSet){
		ArrayList<InetHostType> list = new ArrayList<InetHostType>();
		if (inetHostTypeSet != 0){
			for (InetHostType value: values()){
				int mask = 1 << value.ordinal();
				if ((mask & inetHostTypeSet) != 0){
					list.add(value);
				}
			}
		}
		return list.toArray(new InetHostType[list.size()]);
	}
	
	/**
	 * Null gives 0, and duplicates are harmless because the bits are ORed together. Reordering the
	 * constants would change what stored sets mean.
	 */
	public static int toSet(InetHostType[] hostTypes){
		int result = 0;
		if (hostTypes != null){
			for (InetHostType value: hostTypes){
				int mask = 1 << value.ordinal();
				result |= mask;
			}
		}
		return result;
	}
}
