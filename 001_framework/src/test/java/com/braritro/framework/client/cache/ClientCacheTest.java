/*
 * Exercises the client-side DTO cache, with a LocalSessionManager installed and a loader that
 * answers finds straight from DTOCacheObject. ItemCache is a DTOCacheOperation whose load yields
 * Items 1 and 2 and which records the keys it is asked to update. The tests follow objects through
 * registration, modification and removal along with the listener events. They also show readers
 * waiting for a load that has not finished, check that a subclass object leaves every type it is
 * cached under, and check how CachePurgeThread and the session manager drop expired values.
 */
package com.braritro.framework.client.cache;

import com.braritro.framework.cache.client.CacheObject;
import com.braritro.framework.cache.client.DTOCacheListener;
import com.braritro.framework.cache.client.DTOCacheObject;
import com.braritro.framework.cache.client.DTOCacheOperation;
import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.MapLoader;
import com.braritro.framework.client.base.DTOCollectionsTest.Item;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.framework.client.impl.LocalSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class ClientCacheTest extends TestCase
{
	/** An application's cache of Items, filled from what it loads. */
	public static class ItemCache extends DTOCacheOperation<Item, Integer>
	{
		/**
		 * Keys passed to updateForPk, in call order, so the test can see which marks were acted
		 * on.
		 */
		final List<Integer> updated = new ArrayList<Integer>();

		public ItemCache()
		{
			this(Item.class);
		}

		/** A cache of the given subclass of Item. */
		@SuppressWarnings("unchecked")
		ItemCache(Class<? extends Item> type)
		{
			// The unchecked cast lets one class serve as the cache of an Item subclass, as the
			// BigItem test uses it.
			super((Class<Item>) type);
		}

		@Override
		protected Collection<Item> loadCache() throws Exception
		{
			// The tests expect the cache to hold exactly these two after finalizeInitialization.
			return Arrays.asList(new Item(1), new Item(2));
		}

		public Item findByPrimaryKey(Integer pk)
		{
			return DTOCacheObject.getCacheInstance(pk, Item.class);
		}

		public Map<Integer, Item> findCollection(Collection<Integer> pks)
		{
			return null;
		}

		@Override
		protected void updateForPk(Integer key)
		{
			updated.add(key);
		}

		void mark(Integer key)
		{
			// Exposes the protected markForUpdate to the test.
			markForUpdate(key);
		}

		static List<Item> all() throws Exception
		{
			// The path through which both the waiting test and the failing-load test read.
			return getAllElements(Item.class);
		}
	}

	public static class BigItem extends Item
	{
		public BigItem(Integer id)
		{
			super(id);
		}
	}

	private LocalSessionManager manager;

	@Override
	protected void setUp() throws Exception
	{
		manager = LocalSessionManager.install();
		// registerLoader is a no-op and findByPrimaryKey reads the cache instead of MapLoader's
		// maps, so DTOs resolve against what the cache holds.
		MapLoader loader = new MapLoader()
		{
			@Override
			public void registerLoader(Class type, com.braritro.framework.client.DTOLoader cacheLoader)
			{
			}

			@Override
			public <T> T findByPrimaryKey(Class<T> cacheClass, Number pk)
			{
				return DTOCacheObject.getCacheInstance(pk, cacheClass);
			}
		};
		// The factory returns the captured instance, so every getLoader call yields this one
		// loader.
		DTOLoaderBase.setLoaderFactory(new com.braritro.framework.client.SingleLoaderFactory()
		{
			@Override
			protected DTOLoaderBase createLoaderInstance()
			{
				return loader;
			}
		});
	}

	public void testCacheIsFilledModifiedAndRemoved() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		// Records single-object events as text; the bulk callbacks record nothing.
		DTOCacheObject.addDtoCacheListener(new DTOCacheListener<Integer>()
		{
			public void objectRemoved(Class type, Integer key)
			{
				events.add("removed " + key);
			}

			public void objectsRemoved(Class type, Collection<Integer> keys)
			{
			}

			public void objectModified(Class type, Integer key, boolean isBefore)
			{
				events.add((isBefore ? "modifying " : "modified ") + key);
			}

			public void objectsModified(Class type, Collection<Integer> keys, boolean isBefore)
			{
			}
		});
		ItemCache cache = new ItemCache();
		manager.registerOperation(ItemCache.class.getName(), cache);
		cache.finalizeInitialization(2);

		assertEquals(2, ItemCache.all().size());
		assertEquals(Integer.valueOf(2), cache.getByPK(2).getId());

		// modifyDTO drops the cached object but keeps its key in the key set, so getByPK gives
		// null while key 2 stays listed.
		DTOCacheOperation.modifyDTO(new Item(2));
		assertNull(cache.getByPK(2));
		assertTrue(DTOCacheObject.getCacheKeySetForType(Item.class).contains(2));
		// removeDTO drops the key as well; the listener heard a before and an after event for the
		// modify and one for the remove, in that order.
		DTOCacheOperation.removeDTO(new Item(1));
		assertFalse(DTOCacheObject.getCacheKeySetForType(Item.class).contains(1));
		assertEquals(Arrays.asList("modifying 2", "modified 2", "removed 1"), events);

		// While the cache is locked, a newly registered object is not visible; unlock(true) makes
		// it visible.
		DTOCacheObject.lock();
		DTOCacheOperation.registerNewDTO(new Item(3));
		assertNull(cache.getByPK(3));
		DTOCacheObject.unlock(true);
		assertNotNull(cache.getByPK(3));

		// Marking 3 and 4 and then checking 4 updates only 3, so the key passed to
		// checkForModifications is left out of the update.
		cache.mark(3);
		cache.mark(4);
		cache.checkForModifications(4);
		assertEquals(Arrays.asList(3), cache.updated);

		cache.clean();
	}

	public void testElementsAskedForBeforeTheLoadWaitForIt() throws Exception
	{
		ItemCache cache = new ItemCache();
		manager.registerOperation(ItemCache.class.getName(), cache);
		final Object[] all = new Object[1];
		// The reader asks for all elements before any load has happened.
		Thread reader = new Thread(() -> {
			try
			{
				all[0] = ItemCache.all();
			}
			catch (Exception ex)
			{
				all[0] = ex;
			}
		});
		reader.start();
		// The pause gives the reader time to start waiting before initialization; if it has not
		// started by then, the test still passes but covers less.
		Thread.sleep(200);
		cache.finalizeInitialization(2);
		// The join is bounded at 10 seconds; if the reader got no list, the message shows the
		// exception or null it stored.
		reader.join(10000);
		assertEquals(String.valueOf(all[0]), 2, ((List<?>) all[0]).size());
		cache.clean();

		// A failing load reaches readers as a DTOFindException, rather than a hang or an empty
		// list.
		ItemCache failing = new ItemCache()
		{
			@Override
			protected Collection<Item> loadCache() throws Exception
			{
				throw new IllegalStateException("database down");
			}
		};
		// Registered under the anonymous subclass's own name, separate from the first cache's
		// entry.
		manager.registerOperation(failing.getClass().getName(), failing);
		failing.finalizeInitialization(2);
		try
		{
			fail("loaded " + ItemCache.all());
		}
		catch (DTOFindException ex)
		{
		}
		failing.clean();
	}

	public void testObjectOfASubclassLeavesEveryTypeItIsCachedUnder() throws Exception
	{
		ItemCache items = new ItemCache();
		ItemCache bigs = new ItemCache(BigItem.class);
		// A BigItem registered once is visible through the Item type too.
		DTOCacheOperation.registerNewDTO(new BigItem(5));
		assertNotNull(DTOCacheObject.getCacheInstance(5, Item.class));
		// Modifying or removing it drops it from the Item type as well, key set included.
		DTOCacheOperation.modifyDTO(new BigItem(5));
		assertNull(DTOCacheObject.getCacheInstance(5, Item.class));
		DTOCacheOperation.registerNewDTO(new BigItem(6));
		DTOCacheOperation.removeDTO(new BigItem(6));
		assertNull(DTOCacheObject.getCacheInstance(6, Item.class));
		assertFalse(DTOCacheObject.getCacheKeySetForType(Item.class).contains(6));
		items.clean();
		bigs.clean();
	}

	static class AgedValue extends CacheValue<Object>
	{
		AgedValue(Object value, int policy, int minutes, long ageMinutes)
		{
			super(value, policy, minutes);
			// Backdates lastUsed by the given age; for example, 120 minutes is 7,200,000 ms, so
			// expiry can be tested without waiting.
			lastUsed -= ageMinutes * 60 * 1000;
		}
	}

	public void testPurgeDropsExpiredAndEmptyValues() throws Exception
	{
		Map<CacheObject, CacheValue> map = manager.getCacheMap();
		// Against a 60-minute life, 120 minutes old is expired and 10 minutes old is not; the
		// permanent value survives any age, and the null value counts as empty.
		map.put(new CacheObject(1, Item.class), new AgedValue("old", CacheValue.CACHE_REMOVE_AFTER_N_MINUTES, 60, 120));
		map.put(new CacheObject(2, Item.class), new AgedValue("recent", CacheValue.CACHE_REMOVE_AFTER_N_MINUTES, 60, 10));
		map.put(new CacheObject(3, Item.class), new AgedValue("kept", CacheValue.CACHE_PERMANENT, 0, 100000));
		map.put(new CacheObject(4, Item.class), new AgedValue(null, CacheValue.CACHE_PERMANENT, 0, 0));

		// The thread object is used here for its purge method; the finally block interrupts it,
		// and the join confirms it stopped.
		CachePurgeThread purge = new CachePurgeThread(map, 60000);
		try
		{
			purge.setTimeOut(90);
			// With timeout 90, entries 1 and 4 go, leaving 2 and 3.
			purge.clearTrashInCache();
			assertEquals(2, map.size());
			assertTrue(map.containsKey(new CacheObject(2, Item.class)));
			assertTrue(map.containsKey(new CacheObject(3, Item.class)));

			// Capping the size at 1 evicts the recent timed value and keeps the permanent one.
			purge.setMaxCacheSize(1);
			purge.clearTrashInCache();
			assertEquals(1, map.size());
			assertTrue(map.containsKey(new CacheObject(3, Item.class)));
		}
		finally
		{
			// The interrupt ends the thread whether or not the assertions passed.
			purge.interrupt();
		}
		purge.join(5000);
		assertFalse(purge.isAlive());
	}

	public void testExpiredValuesAreNotServed() throws Exception
	{
		// Values not used for 5 minutes expire: one aged 6 minutes is not served and has also left
		// the key list, while one just put is served.
		manager.putCacheValue("fresh", "value", CacheValue.CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED, 5);
		manager.getCacheMap().put("stale", new AgedValue("value", CacheValue.CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED, 5, 6));
		assertEquals("value", manager.getCacheValue("fresh"));
		assertNull(manager.getCacheValue("stale"));
		assertFalse(manager.getCacheKeys().contains("stale"));
	}
}
