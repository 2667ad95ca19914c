/*
 * Checks the DTO base classes and their collections, with MapLoader installed as the loader. Item
 * and Owner are small IntegerIdDTOs: Owner owns a DTOList and a DTOSet of Items plus a registered
 * main property, so changes to owned items reach its modified flag. The tests cover temporary ids,
 * owner marking and its lock, set and list behaviour by id, sublists, the list iterator, equality
 * across subclasses and RelationPK keys.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.MapLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import junit.framework.TestCase;

public class DTOCollectionsTest extends TestCase
{
	@Override
	protected void setUp()
	{
		// Installs a fresh factory before each test, so no loader from an earlier test is reused.
		MapLoader.install();
	}

	public static class Item extends IntegerIdDTO
	{
		private String name;

		public Item()
		{
		}

		public Item(Integer id)
		{
			setId(id);
		}

		public void setName(String name)
		{
			// Passes the old and new names before the field changes; the tests show such a change
			// also marks the owning Owner as modified.
			setModified(this.name, name);
			this.name = name;
		}
	}

	public static class Owner extends IntegerIdDTO
	{
		/**
		 * Passes this Owner as the list's owner; in the tests, adding the same item twice still
		 * leaves two elements.
		 */
		public final DTOList<Item, Integer> items = new DTOList<Item, Integer>(Item.class, this, true);
		public final DTOSet<Item, Integer> tags = new DTOSet<Item, Integer>(Item.class, this);

		public Owner()
		{
			// Registers main as an Item-valued property; setMain then marks the owner modified.
			registerProperty(Item.class, "main");
		}

		public void setMain(Item item)
		{
			setProperty("main", item);
		}

		public Item getMain() throws Exception
		{
			return (Item) getPropertyValue("main");
		}
	}

	public void testNewIdsAreNegativeAndReadAsNone()
	{
		Item item = new Item();
		// A new object gets a negative internal id, reads as having no id, and starts out
		// modified.
		assertTrue(item.getInternalId() < 0);
		assertNull(item.getId());
		assertTrue(item.isModified());
		item.setId(7);
		assertEquals(Integer.valueOf(7), item.getId());
		// Once an id is set, equality goes by id: the item equals a separately built Item(7).
		assertEquals(new Item(7), item);
	}

	public void testChangesOfOwnedObjectsMarkTheOwner() throws Exception
	{
		Owner owner = new Owner();
		Item first = new Item(1);
		Item second = new Item();
		owner.items.add(first);
		owner.items.add(second);
		owner.items.add(first);
		// The repeated add leaves the size at 2, with first and second in that order.
		assertEquals(2, owner.items.size());
		assertSame(second, owner.items.get(1));
		assertSame(first, owner.items.getById(1));

		// Both are reset first; after that, changing a held item's name marks the owner as
		// modified.
		second.resetModified();
		owner.resetModified();
		assertFalse(owner.isModified());
		second.setName("changed");
		assertTrue(owner.isModified());

		owner.resetModified();
		// While locked, resetModified does not clear the flag raised by the removal; after
		// unlocking, a reset clears it.
		owner.lockModified();
		owner.items.remove(0);
		owner.resetModified();
		assertTrue(owner.isModified());
		owner.unlockModified();
		owner.resetModified();
		assertFalse(owner.isModified());
		// The removed item is no longer owned.
		assertFalse(first.isOwned());
		assertEquals(1, owner.items.size());

		// setProperty stores the object itself, gives back that same object, and marks the owner
		// modified.
		owner.setMain(first);
		assertSame(first, owner.getMain());
		assertTrue(owner.isModified());
	}

	public void testSetsListsAndSubLists() throws Exception
	{
		Owner owner = new Owner();
		// The set refuses a second Item with id 3 and finds one through an equal new object; a
		// fresh Item(3) is not owned.
		owner.tags.add(new Item(3));
		assertFalse(owner.tags.add(new Item(3)));
		assertTrue(owner.tags.contains(new Item(3)));
		assertFalse(new Item(3).isOwned());

		DTOList<Item, Integer> list = new DTOList<Item, Integer>(Item.class);
		list.addAll(Arrays.asList(new Item(1), new Item(2), new Item(3), new Item(4)));
		// Inserting 9 at the front shifts the rest, giving ids 9, 1, 2, 3, 4, so index 2 holds id
		// 2.
		list.add(0, new Item(9));
		assertEquals(0, list.indexOf(new Item(9)));
		assertEquals(Integer.valueOf(2), list.getId(2));
		// subList(1, 3) holds ids 1 and 2 and is itself a DTOList; after the parent drops an
		// element, the sublist still reports 2 elements.
		List<Item> sub = list.subList(1, 3);
		assertEquals(Arrays.asList(1, 2), Arrays.asList(((DTOList<Item, Integer>) sub).getId(0), ((DTOList<Item, Integer>) sub).getId(1)));
		list.remove(1);
		assertEquals(4, list.size());
		assertEquals(2, sub.size());

		// Starting from 9, 2, 3, 4, the call leaves exactly 9, 2 and 5: 3 and 4 are dropped and 5
		// is added.
		list.updateCollection(Arrays.asList(new Item(2), new Item(5)), Arrays.asList(new Item(9)));
		assertEquals(3, list.size());
		assertTrue(list.containsId(9) && list.containsId(2) && list.containsId(5));
		assertFalse(list.containsId(3));

		DTOList<Item, Integer> two = new DTOList<Item, Integer>(Item.class);
		two.addAll(Arrays.asList(new Item(1), new Item(2)));
		// set replaces id 1 with 8, then 9 goes in front, giving 9, 8, 2.
		two.set(0, new Item(8));
		two.add(0, new Item(9));
		List<Item> seen = new ArrayList<Item>();
		for (Item item : two)
			seen.add(item);
		assertEquals(Arrays.asList(new Item(9), new Item(8), new Item(2)), seen);
		assertEquals(3, two.size());
		// The replaced id no longer counts as contained.
		assertFalse(two.containsId(1));

		// The list iterator changes the element it returned last, in either direction
		ListIterator<Item> walk = two.listIterator();
		// Trace: next and next return 9 and 8; previous returns 8 again, so set turns it into 7;
		// next returns 7, add puts 6 after it, next returns 2; previous returns 2 and remove drops
		// it, leaving 9, 7, 6.
		walk.next();
		walk.next();
		walk.previous();
		walk.set(new Item(7));
		walk.next();
		walk.add(new Item(6));
		assertEquals(new Item(2), walk.next());
		walk.previous();
		walk.remove();
		assertEquals(Arrays.asList(9, 7, 6), Arrays.asList(two.getId(0), two.getId(1), two.getId(2)));
		assertEquals(3, two.size());

		// An object without an id is found by its temporary key
		Item unsaved = new Item();
		two.add(unsaved);
		// retainAll keeps the unsaved item, matched by its temporary key, and Item 9, matched by
		// id.
		assertTrue(two.contains(unsaved));
		two.retainAll(Arrays.asList(unsaved, new Item(9)));
		assertEquals(2, two.size());
		assertTrue(two.contains(unsaved));
	}

	public static class SpecialItem extends Item
	{
		public SpecialItem(Integer id)
		{
			super(id);
		}
	}

	public void testASubclassObjectEqualsItsBaseBothWays()
	{
		// Equality ignores the subclass in both directions, so a hash set treats them as one
		// element.
		assertTrue(new SpecialItem(4).equals(new Item(4)) && new Item(4).equals(new SpecialItem(4)));
		assertFalse(new HashSet<Item>(Arrays.asList(new Item(4))).add(new SpecialItem(4)));
	}

	public void testRelationKeys()
	{
		// RelationPK compares both parts in order, and a null part equals only null, not 0.
		assertEquals(new RelationPK(1, 2), new RelationPK(1, 2));
		assertEquals(new RelationPK(1, 2).hashCode(), new RelationPK(1, 2).hashCode());
		assertFalse(new RelationPK(1, 2).equals(new RelationPK(2, 1)));
		assertEquals(new RelationPK(null, 2), new RelationPK(null, 2));
		assertFalse(new RelationPK(null, 2).equals(new RelationPK(0, 2)));
	}
}
