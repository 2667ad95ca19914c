/*
 * Holds an int counter together with its starting value, so reset can return to it; the context
 * and name are stored with it.
 */
package com.braritro.framework.autonumber;

import javax.ejb.EJBContext;

/**
 * The int counter of a bean's @Autoincrement field, named after an entity class. It starts again
 * from its initial value when the bean is used again.
 */
public class Autonumber implements Resetable
{
	private final EJBContext context;
	private final String name;
	private final int initialValue;
	private int value;

	public Autonumber(EJBContext context, String name, long initialValue)
	{
		this.context = context;
		this.name = name;
		// The cast keeps only the low 32 bits, so an initial value above Integer.MAX_VALUE wraps
		// to a negative number.
		this.initialValue = (int) initialValue;
		this.value = this.initialValue;
	}

	public void reset()
	{
		value = initialValue;
	}
}
