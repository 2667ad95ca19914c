/*
 * Checks deep copying: CopyObjectUtil's serialization round trip gives independent nested
 * collections and passes null through, while BaseDTO.createCopy copies a DTO without its owner
 * link and copies an owner together with its items.
 */
package com.braritro.framework.client.util;

import com.braritro.framework.client.MapLoader;
import com.braritro.framework.client.base.BaseDTO;
import com.braritro.framework.client.base.DTOCollectionsTest.Item;
import com.braritro.framework.client.base.DTOCollectionsTest.Owner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import junit.framework.TestCase;

public class CopyObjectUtilTest extends TestCase
{
	public void testDeepCopyThroughJBossSerialization() throws Exception
	{
		HashMap<String, ArrayList<Integer>> original = new HashMap<String, ArrayList<Integer>>();
		original.put("a", new ArrayList<Integer>(Arrays.asList(1, 2)));
		HashMap<String, ArrayList<Integer>> copy = CopyObjectUtil.copyObject(original);
		assertEquals(original, copy);
		// Adding to the copy's list leaves the original list at its two elements, which shows that
		// the nested list was copied too.
		copy.get("a").add(3);
		assertEquals(2, original.get("a").size());
		assertNull(CopyObjectUtil.copyObject(null));
		assertEquals("text", CopyObjectUtil.byteArrayToObject(CopyObjectUtil.objectToByteArray("text")));
	}

	public void testDTOCopyLeavesTheParentBehind() throws Exception
	{
		MapLoader.install();
		Owner owner = new Owner();
		Item item = new Item(4);
		// Adding the item to an owner's list marks it as owned.
		owner.items.add(item);
		assertTrue(item.isOwned());

		Item copy = BaseDTO.createCopy(item);
		assertEquals(item, copy);
		assertNotSame(item, copy);
		// The copy is equal to the item but has no owner, and the original keeps its owner.
		assertFalse(copy.isOwned());
		assertTrue(item.isOwned());

		Owner ownerCopy = BaseDTO.createCopy(owner);
		assertEquals(1, ownerCopy.items.size());
		// The copied owner holds an item equal to the original one.
		assertEquals(item, ownerCopy.items.get(0));
	}
}
