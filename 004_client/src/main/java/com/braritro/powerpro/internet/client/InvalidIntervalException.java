/*
 * A checked exception whose message is built with String.format from a pattern and arguments.
 */
package com.braritro.powerpro.internet.client;

public class InvalidIntervalException extends Exception{
	public InvalidIntervalException(String message, Object ... args){
		super(String.format(message, args));
	}
}
