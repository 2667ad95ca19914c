/*
 * Hook implemented by both autonumber counters, so a caller can restore either one without knowing
 * its type.
 */
package com.braritro.framework.autonumber;

public interface Resetable
{
	/**
	 * Called when the bean that holds the object is used again.
	 */
	void reset();
}
