/*
 * Checks that a MessageQueryFilter holding a name filter, a keyword, a level flag, a time bound
 * and a count survives a serialization round trip through CopyObjectUtil intact.
 */
package com.braritro.framework.logger.client;

import com.braritro.framework.client.util.CopyObjectUtil;

import junit.framework.TestCase;

public class MessageQueryFilterTest extends TestCase
{
	public void testFilterTravelsWithItsNamesAndKeywords() throws Exception
	{
		MessageQueryFilter filter = new MessageQueryFilter();
		MessageNameFilter name = new MessageNameFilter();
		name.name = "InternetManager";
		name.include = true;
		filter.getNameFilters().add(name);
		filter.getKeywords().add("lease");
		filter.setLevelError(true);
		filter.setBeforeTime(1000L);
		filter.setMessageCount(50);
		// setBeforeTime stores the bound but leaves isUseTimeFilter false, because the flag is set
		// separately.
		assertFalse(filter.isUseTimeFilter());

		// The byte-array copy needs every nested object, the name filters included, to be
		// serializable.
		MessageQueryFilter copy = (MessageQueryFilter) CopyObjectUtil.byteArrayToObject(CopyObjectUtil.objectToByteArray(filter));
		assertEquals("InternetManager", copy.getNameFilters().get(0).name);
		assertTrue(copy.getNameFilters().get(0).include);
		assertEquals("lease", copy.getKeywords().get(0));
		assertTrue(copy.isLevelError());
		assertFalse(copy.isLevelDebug());
		assertEquals(1000L, copy.getBeforeTime());
		assertEquals(50, copy.getMessageCount());
	}
}
