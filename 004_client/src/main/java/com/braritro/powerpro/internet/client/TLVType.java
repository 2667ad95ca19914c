/*
 * Three value formats whose constant names are also their printed forms.
 */
package com.braritro.powerpro.internet.client;

public enum TLVType {
	String,
	Decimal,
	Hex
}
