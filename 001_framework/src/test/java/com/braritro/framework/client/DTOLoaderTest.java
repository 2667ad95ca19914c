/*
 * Checks that DTOs resolve referenced objects through the loader installed in DTOLoaderBase, and
 * that caching support follows the JBoss caching MBean. Holder keeps only an id for its item
 * property, and reading the property asks the loader. The test counts finds to show that a second
 * read needs no second find. Clearing the base releases the loader, and the next getLoader call
 * gets a new one from the factory.
 */
package com.braritro.framework.client;

import com.braritro.framework.cache.jboss.BrariTroCachingService;
import com.braritro.framework.client.base.DTOCollectionsTest.Item;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.base.IntegerIdDTO;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import junit.framework.TestCase;

import org.jboss.mx.util.MBeanServerLocator;

public class DTOLoaderTest extends TestCase
{
	public static class Holder extends IntegerIdDTO
	{
		public Holder()
		{
			// Registers item as a property that holds an Item by id; until an id is put, getItem
			// returns null, as the test checks.
			registerProperty(Item.class, "item", false);
		}

		public Item getItem() throws Exception
		{
			return (Item) getPropertyValue("item");
		}

		public void setItemId(Integer id)
		{
			// Stores only the id; the Item itself is fetched when getPropertyValue reads the
			// property.
			putObjectValue("item", id);
		}
	}

	public interface ServiceMBean
	{
	}

	public void testObjectsAreLoadedByIdThroughTheFactorysLoader() throws Exception
	{
		MapLoader loader = MapLoader.install();
		assertSame(loader, DTOLoaderBase.getLoader());
		Item five = new Item(5);
		five.resetModified();
		loader.put(Item.class, 5, five);

		Holder holder = new Holder();
		assertNull(holder.getItem());
		holder.setItemId(5);
		assertSame(five, holder.getItem());
		assertSame(five, holder.getItem());
		// Two reads but only one find: the second getItem is answered without asking the loader.
		assertEquals(1, loader.finds);

		DTOList<Item, Integer> ids = new DTOList<Item, Integer>(Item.class);
		ids.addId(5);
		ids.addId(6);
		assertSame(five, ids.get(0));
		// Id 6 is not in the loader's map, so the list gives null for it rather than failing.
		assertNull(ids.get(1));

		DTOLoaderBase.clear();
		assertEquals(1, loader.releases);
		// After clear, the factory builds a fresh MapLoader on the next getLoader call.
		assertNotSame(loader, DTOLoaderBase.getLoader());
	}

	public void testCachingIsSupportedOnlyWhenTheServiceIsDeployed() throws Exception
	{
		MapLoader loader = MapLoader.install();
		// With no MBean server located yet, caching reads as unsupported.
		assertFalse(loader.supportsCaching());

		MBeanServer server = MBeanServerFactory.newMBeanServer("jboss");
		MBeanServerLocator.setJBoss(server);
		// The server is located now, but nothing is registered under OBJECT_NAME yet, so caching
		// is still unsupported.
		assertFalse(loader.supportsCaching());
		// An empty StandardMBean is enough, because only its registration under the name matters.
		server.registerMBean(new StandardMBean(new ServiceMBean()
		{
		}, ServiceMBean.class), new ObjectName(BrariTroCachingService.OBJECT_NAME));
		assertTrue(loader.supportsCaching());
	}
}
