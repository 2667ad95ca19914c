/*
 * Composite key made of two Integer ids, left and right, each of which may be null. equals and
 * hashCode both compare the pair by value. The fields are public and have setters, so changing
 * either one after the key has gone into a hash-based collection changes its hashCode.
 */
package com.braritro.framework.client.base;

import java.io.Serializable;

@SuppressWarnings({"ClassWithoutConstructor"})
public class RelationPK implements Serializable {
	public Integer leftId;
	public Integer rightId;

	public RelationPK() {
	}

	public RelationPK(Integer inLeftId, Integer inRightId) {
		leftId = inLeftId;
		rightId = inRightId;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof RelationPK)) {
			return false;
		}
		RelationPK that = (RelationPK) other;
		// Checks null first on each side, so two null ids count as equal and a null is never equal
		// to a non-null id.
		if (that.leftId == null ? this.leftId != null : !that.leftId.equals(this.leftId)) {
			return false;
		}
		if (that.rightId == null ? this.rightId != null : !that.rightId.equals(this.rightId)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int result;
		result = 17;
		// A null id adds 0. For leftId 1 and rightId 2, the hash is 17*37+1=630, then
		// 630*37+2=23312.
		result = 37 * result + (leftId == null ? 0 : leftId.hashCode());
		result = 37 * result + (rightId == null ? 0 : rightId.hashCode());
		return result;
	}

	public Integer getLeftId() {
		return leftId;
	}

	public void setLeftId(Integer inLeftId) {
		leftId = inLeftId;
	}

	public Integer getRightId() {
		return rightId;
	}

	public void setRightId(Integer inRightId) {
		rightId = inRightId;
	}
}
