/*
 * Entity data object whose identity is the HistoryPK pair of id and expiring. The key is created
 * lazily by getPk. While no real id is set, the key's internalId holds a value from getNextId,
 * which getInternalId, equals and hashCode fall back on. hashCode and equals both delegate to the
 * key, so two objects with equal keys are equal.
 */
package com.braritro.framework.client.history;

import com.braritro.framework.client.base.IntegerIdDTO;

public class HistoryDTO extends IntegerIdDTO {
	
	protected HistoryPK pk;

	public HistoryDTO() {
        getPk().internalId = getNextId();
    }
	
	public HistoryDTO(HistoryDTO historyDto) {
		super(historyDto);
		getPk().internalId = getNextId();
		// setPk stores the source's HistoryPK instance itself, replacing the one just given a new
		// internalId, so the copy and the source share one key object.
		copyFields(historyDto);
	}
	
    private void copyFields(HistoryDTO historyDto) {
		if(historyDto != null) {
			setPk(historyDto.getPk());
		}
	}

	public HistoryPK getPk() {
    	if (pk == null)
    		pk = new HistoryPK();
        return pk;
    }

    public void setPk(HistoryPK pk) {
    	// Reads the old key before it is overwritten, so this call must come before the
    	// assignment.
    	setModified(this.pk, pk);
        this.pk = pk;
    }
    
    @Override
    public Integer getInternalId() {
        return getPk().getId() != null ? getPk().getId() : new Integer(getPk().internalId);
    }

    @Override
    public Integer getNumberId() {
        return getPk().getId();
    }

    @Override
    public Integer getId(){
        return getPk().getId();
    }
    
    @Override
    public void setNumberId(Integer id) {
        super.setNumberId(id);
        // A null or negative id is stored as null, and a new internalId is then drawn. For
        // example, setNumberId(-1) leaves getId null and getInternalId returning that new value,
        // while setNumberId(5) makes both return 5.
        getPk().setId(id != null && id.intValue() >= 0 ? id : null);
        if (getPk().getId() == null)
            getPk().internalId = getNextId();
    }

    @Override
    public int hashCode() {
        return getPk().hashCode();
    }

    @Override
    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(320);

        returnStringBuffer.append("[");
        returnStringBuffer.append("pk").append(getPk().toString()).append(", ");
        returnStringBuffer.append("creating:").append(creating).append(", ");
        returnStringBuffer.append("account:").append(account);
        returnStringBuffer.append("]");

        return returnStringBuffer.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Accepts obj when its class is this class or a subclass of it.
        if (!getClass().isAssignableFrom(obj.getClass()))
            return false;
        HistoryDTO that = (HistoryDTO) obj;
        if (!that.getPk().equals(getPk()))
            return false;
        return true;
    }

}
