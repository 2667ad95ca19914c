package com.braritro.framework.client.history;

import com.braritro.framework.client.base.RelationPK;

/**
 * Relation key that adds an expiring value to the left and right ids of RelationPK. It defaults to
 * zero, except when null is passed to the three-argument constructor or to setExpiring.
 */
public class HistoryRelationPK extends RelationPK {

    public Long expiring = HistoryPK.ZERO_LONG;

    public HistoryRelationPK() {
    }

    public HistoryRelationPK(Integer leftId, Integer rightId) {
        this(leftId, rightId, HistoryPK.ZERO_LONG);
    }

    public HistoryRelationPK(Integer leftId, Integer rightId, Long expiring) {
        super(leftId, rightId);
        this.expiring = expiring;
    }

    @Override
    public int hashCode() {
        // A null expiring adds nothing, so it hashes the same as an expiring of zero.
        return super.hashCode() + (expiring == null ? 0 : expiring.intValue() * 37);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HistoryRelationPK))
            return false;
        boolean result = super.equals(obj);
        if (result) {
            HistoryRelationPK pk = (HistoryRelationPK) obj;
            // The reference test covers two null values. Otherwise equals is called only on a
            // non-null expiring, so a null on either side never throws.
            return expiring == pk.expiring || expiring != null && expiring.equals(pk.expiring);
        }
        return result;
    }

    public Long getExpiring() {
        return expiring;
    }

    public void setExpiring(Long expiring) {
        this.expiring = expiring;
    }
}
