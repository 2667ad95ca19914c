/*
 * Holds a numeric id of type N, plus creating and account values and a set of modify listeners, on
 * top of BaseDTO. Each setter passes the old and new value to the inherited setModified before it
 * stores the new one. processModified calls every registered DTOModifiedListener while isModified
 * is true, then calls the superclass. equals and hashCode use only the id, and getNumberId reports
 * a negative id as null.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.DTOModifiedListener;

import java.util.HashSet;

public class NumberIdDTO<N extends Number> extends BaseDTO {

	protected transient HashSet<DTOModifiedListener> listeners = new HashSet<DTOModifiedListener>();
	protected Long creating;

	protected Integer account;

	/**
	 * Gives the id for the no-argument constructor and for setNumberId(null), but here it throws
	 * AbstractMethodError, so a subclass that uses either path must override it.
	 */
	protected N getNextId() {
		throw new AbstractMethodError("NumberIdDTO.getNextId()");
	}

	/**
	 * Copies id, creating and account through the setters, so every copied value goes through
	 * setModified; a null source leaves id null.
	 */
	public NumberIdDTO(NumberIdDTO<N> numberDto) {
		super(numberDto);
		copyFields(numberDto);
	}

	private void copyFields(NumberIdDTO<N> numberDto) {
		if(numberDto != null){
			setNumberId(numberDto.getNumberId());
			setCreating(numberDto.getCreating());
			setAccount(numberDto.getAccount());
		}
	}

	private N id;

	public NumberIdDTO() {
		id = getNextId();
	}

	public NumberIdDTO(N id) {
		this.id = id;
	}

	public N getInternalId() {
		return id;
	}

	/**
	 * A negative id comes back as null here, so -3 gives null while getInternalId still gives -3.
	 */
	public N getNumberId() {
		if (id != null && id.intValue() < 0) {
			return null;
		}
		return id;
	}

	public void setCreating(Long creating) {
		setModified(this.creating, creating);
		this.creating = creating;
	}

	public Long getCreating() {
		return creating;
	}

	public void setCreating(long creating) {
		setCreating(new Long(creating));
	}

	public Integer getAccount() {
		return account;
	}

	public void setAccount(Integer account) {
		setModified(this.account, account);
		this.account = account;
	}

	public void removeModifyListener(DTOModifiedListener listener) {
		if(listeners != null){
			listeners.remove(listener);
		}
	}

	@Override
	protected void processModified() {
		if (isModified() && listeners != null && !listeners.isEmpty()) {
			for (DTOModifiedListener listener : listeners) {
				listener.dtoModified(this);
			}
		}
		super.processModified();
	}

	public void addModifyListener(DTOModifiedListener listener) {
		// The set is transient and may be null, for example after deserialization, so it is made
		// on first add; removeModifyListener also checks for null.
		if(listeners == null){
			listeners = new HashSet<DTOModifiedListener>();
		}
		listeners.add(listener);
	}

	public void setNumberId(N id) {
		// The change is recorded with the given value before a null is replaced by getNextId, so
		// setModified sees null rather than the new id.
		setModified(this.id, id, "id");
		if (id == null) {
			id = getNextId();
		}
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// A class and its subclasses compare both ways
		if (!getClass().isAssignableFrom(obj.getClass()) && !obj.getClass().isAssignableFrom(getClass())) {
			return false;
		}
		NumberIdDTO<N> that = (NumberIdDTO<N>) obj;
		return that.id.equals(this.id);
	}

	@Override
	public int hashCode() {
		// The class is left out, as equals lets a class equal its subclasses
		return 37 * id.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer returnStringBuffer = new StringBuffer(128);
		returnStringBuffer.append("[");
		// Uses getNumberId, so a negative id prints as [id:null].
		returnStringBuffer.append("id:").append(getNumberId());
		returnStringBuffer.append("]");
		return returnStringBuffer.toString();
	}

}
