/*
 * Embeddable composite key mapped to the ID and EXPIRING columns, with expiring defaulting to
 * zero. When id is null, equals and hashCode use the package-private internalId instead, which
 * HistoryDTO fills. Each key stays distinct before it has a real id, yet a key with internalId 3
 * equals one with id 3 when their expiring values match.
 */
package com.braritro.framework.client.history;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class HistoryPK implements Serializable {

    public Integer id;

    public Long expiring = ZERO_LONG;
   
    public HistoryPK() {
	}

    public HistoryPK(Integer id, Long expiring) {
        this.id = id;
        this.expiring = expiring;
    }

    public HistoryPK(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // obj must be a HistoryPK, or this cast throws ClassCastException. Its expiring must not
        // be null, because equals is called on it.
        HistoryPK that = (HistoryPK) obj;
        int thatId = that.id == null ? that.internalId : that.id.intValue();
        int thisId = id == null ? internalId : id.intValue();
        return thatId == thisId && that.expiring.equals(expiring);
    }

    int internalId = 0;

    public static final Long ZERO_LONG = new Long(0L);
    public static final Integer ZERO_INT = new Integer(0);
    public static final Timestamp ZERO_TIME = Timestamp.valueOf("0001-01-01 00:00:00");

    @Override
    public int hashCode() {
        // Uses the same id-or-internalId choice as equals, so equal keys hash alike. The long
        // expiring is cut to its low 32 bits. For example, id 2 with expiring 0 gives 17 + 74 + 0
        // = 91.
        return 17 + (id == null ? internalId * 37 : id.intValue() * 37)
                + (expiring == null ? 0 : expiring.intValue() * 37);
    }

    @Column(name = "ID")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "EXPIRING", columnDefinition = "NUMERIC(18, 0)")
    public Long getExpiring() {
        return expiring;
    }

    public void setExpiring(long expiring) {
        this.expiring = new Long(expiring);
    }

    public void setExpiring(Long expiring) {
        // Unlike the two-argument constructor, this setter never stores null; null becomes
        // ZERO_LONG.
        if (expiring == null)
            expiring = ZERO_LONG;
        this.expiring = expiring;
    }

    @Override
    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(32);

        returnStringBuffer.append("[");
        returnStringBuffer.append("id:").append(id).append(", ");
        returnStringBuffer.append("expiring:").append(expiring);
        returnStringBuffer.append("]");

        return returnStringBuffer.toString();
    }
}
