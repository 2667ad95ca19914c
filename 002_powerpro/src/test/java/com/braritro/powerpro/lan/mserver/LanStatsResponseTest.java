/*
 * Twenty calls for the same row and MAC, differing only in the fifth argument, must end in one
 * entry totalling 20 × 100 = 2000, so that argument does not split the total.
 */
package com.braritro.powerpro.lan.mserver;

import junit.framework.TestCase;

public class LanStatsResponseTest extends TestCase
{
	public void testAFlowOfARowAddsIntoOneTotal()
	{
		LanStatsResponse response = new LanStatsResponse();
		for (long marker = 1; marker <= 20; marker++)
			response.appendStats(3, 2, "row-1", "02:00:00:00:00:10", marker, 100);
		assertEquals(1, response.getStats().size());
		assertEquals(Long.valueOf(2000), response.getStats().values().iterator().next());
	}
}
