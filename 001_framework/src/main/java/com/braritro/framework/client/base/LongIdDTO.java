/*
 * Like IntegerIdDTO but with its own long counter: each new instance gets the next negative Long
 * id.
 */
package com.braritro.framework.client.base;

public class LongIdDTO extends NumberIdDTO<Long>
{
	private static long nextid = 0;
	private static Object synchro = new Object();

	public LongIdDTO()
	{
		super();
		setNumberId(getNextId());
	}

	@Override
	protected Long getNextId()
	{
		synchronized (synchro)
		{
			return new Long(--nextid);
		}
	}
	public Long getId() {
		return getNumberId();
	}
	public void setId(Long id) {
		setNumberId(id);
	}
}
