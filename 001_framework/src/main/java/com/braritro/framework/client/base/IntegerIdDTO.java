/*
 * Each no-argument instance takes a fresh negative Integer id from a class-wide counter under a
 * lock; the copy constructor draws no id itself.
 */
package com.braritro.framework.client.base;

public class IntegerIdDTO extends NumberIdDTO<Integer> {
	private static int nextid = 0;
	private static Object synchro = new Object();

	public IntegerIdDTO(IntegerIdDTO integerIdDto) {
		super(integerIdDto);
	}

	public IntegerIdDTO() {
		super();
		setNumberId(getNextId());
	}

	@Override
	protected Integer getNextId() {
		synchronized (synchro) {
			return new Integer(--nextid);
		}
	}

	public Integer getId() {
		return getNumberId();
	}

	public void setId(Integer id) {
		setNumberId(id);
	}
}
