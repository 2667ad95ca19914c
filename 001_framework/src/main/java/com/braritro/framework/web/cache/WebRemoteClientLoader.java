/*
 * DTO loader in which no method does any work: lookups by one key or by a key array return null,
 * scheduling and release do nothing, and supportsCaching reports false, so callers get no objects
 * from it.
 */
package com.braritro.framework.web.cache;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.exception.DTOFindException;

import java.util.Map;
import java.util.Set;

public class WebRemoteClientLoader extends DTOLoaderBase
{

	@Override
	public void scheduleForLoad(Class<?> loadType, Set<? extends Number> primaryKeys,
			Number key) throws DTOFindException
	{
	}

	@Override
	public void release()
	{
	}

	@Override
	public <T> T findByPrimaryKey(Class<T> type, Number primaryKey) throws DTOFindException
	{
		return null;
	}

	@Override
	public <T> Map<Number, T> findSetOfObjects(Class<T> type, Number[] primaryKeys)
			throws DTOFindException
	{
		return null;
	}

	@Override
	public boolean supportsCaching()
	{
		return false;
	}

}
