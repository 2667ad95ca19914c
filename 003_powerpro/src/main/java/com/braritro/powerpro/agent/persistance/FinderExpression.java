/*
 * Predicate that findEntities applies to each cached entity of one table, keeping the ones it
 * accepts.
 */
package com.braritro.powerpro.agent.persistance;

public interface FinderExpression<E extends Entity<?,?>> {

	abstract public boolean acceptEntity(E entity);
}
