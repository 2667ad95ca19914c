/*
 * Contract for a per-class loader: fetch one object by key, fetch several as a map by their keys,
 * and start filling its cache.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.exception.BrariTroException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface DTOLoader<T extends java.io.Serializable, PK extends java.io.Serializable>
{

    T findByPrimaryKey(PK pk) throws BrariTroException, InterruptedException;

    Map<PK, T> findCollection(Collection<PK> pks) throws BrariTroException, InterruptedException;

    Collection<T> fillCache() throws BrariTroException;

}
