/*
 * Contract for stored objects: each yields its primary key and can copy fields from another
 * instance.
 */
package com.braritro.powerpro.agent.persistance;

import java.io.Serializable;

public interface Entity<T, PK> extends Serializable, Cloneable {

	public PK primaryKey();

	public void updateFields(T fillFrom);

}
