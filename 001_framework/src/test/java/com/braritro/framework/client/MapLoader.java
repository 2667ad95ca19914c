/*
 * A DTOLoaderBase for tests that answers finds from nested maps filled by put, keyed by class and
 * then by primary key. It counts finds and releases, so tests can check how often the loader was
 * used. install puts a factory in place so that DTOLoaderBase hands out MapLoader instances.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.exception.DTOFindException;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests' loader: finds objects in maps filled by the test, and counts the finds.
 */
public class MapLoader extends DTOLoaderBase
{
	public final Map<Class<?>, Map<Number, Object>> objects = new HashMap<Class<?>, Map<Number, Object>>();
	public int finds;
	public int releases;

	/** Installs a SingleLoaderFactory that creates MapLoaders, and returns its loader. */
	public static MapLoader install()
	{
		// DTOLoaderTest relies on getLoader returning this same instance until DTOLoaderBase.clear
		// runs.
		DTOLoaderBase.setLoaderFactory(new SingleLoaderFactory()
		{
			@Override
			protected DTOLoaderBase createLoaderInstance()
			{
				return new MapLoader();
			}
		});
		// The cast holds because the factory just installed only ever makes MapLoaders.
		return (MapLoader) DTOLoaderBase.getLoader();
	}

	public void put(Class<?> type, Number pk, Object value)
	{
		// Creates the per-class map on first use, so put works for any type.
		if (!objects.containsKey(type))
			objects.put(type, new HashMap<Number, Object>());
		objects.get(type).put(pk, value);
	}

	@Override
	public void release()
	{
		// Only counts; DTOLoaderTest expects exactly one release when DTOLoaderBase.clear runs.
		releases++;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findByPrimaryKey(Class<T> cacheClass, Number pk) throws DTOFindException
	{
		finds++;
		Map<Number, Object> map = objects.get(cacheClass);
		// Lookup is by exact class and by Number key, so an Integer 5 and a Long 5 are different
		// keys; a missing entry gives null, not an exception.
		return map == null ? null : (T) map.get(pk);
	}

	@Override
	public <T> Map<Number, T> findSetOfObjects(Class<T> cacheClass, Number[] pks) throws DTOFindException
	{
		Map<Number, T> result = new HashMap<Number, T>();
		// Goes through findByPrimaryKey, so each id counts as one find, and missing ids map to
		// null.
		for (Number pk : pks)
			result.put(pk, findByPrimaryKey(cacheClass, pk));
		return result;
	}

	@Override
	public void scheduleForLoad(Class<?> type, java.util.Set<? extends Number> pks, Number pk)
	{
	}
}
