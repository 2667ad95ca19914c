/*
 * The long form of Autonumber: it keeps the initial value at full width, and reset returns the
 * counter to it.
 */
package com.braritro.framework.autonumber;

import javax.ejb.EJBContext;

/**
 * The long counter of a bean's @Autoincrement field, named after an entity class. It starts again
 * from its initial value when the bean is used again.
 */
public class AutonumberLong implements Resetable
{
	private final EJBContext context;
	private final String name;
	private final long initialValue;
	private long value;

	public AutonumberLong(EJBContext context, String name, long initialValue)
	{
		this.context = context;
		this.name = name;
		this.initialValue = initialValue;
		// The counter starts at the initial value, so with initialValue = 100 the first state is
		// 100, and reset restores that value.
		this.value = this.initialValue;
	}

	public void reset()
	{
		value = initialValue;
	}
}
