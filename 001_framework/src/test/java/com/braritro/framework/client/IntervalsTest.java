/*
 * Pins down the interval arithmetic of TimeInterval and LongInterval with worked cases. Both
 * bounds are inclusive and a null bound is open. Merging sorts the intervals and joins those that
 * touch or overlap, intersection gives null when they are disjoint, and subtraction returns the
 * pieces left over.
 */
package com.braritro.framework.client;

import java.util.ArrayList;
import java.util.Arrays;

import junit.framework.TestCase;

public class IntervalsTest extends TestCase
{
	public void testTimeIntervals()
	{
		TimeInterval interval = new TimeInterval(10, 20);
		// Both ends count: 10 and 20 are inside, 21 is not.
		assertTrue(interval.contains(10) && interval.contains(20));
		assertFalse(interval.contains(21));
		// Per this case, a start of 0 acts as no lower bound, since (0, 20) contains
		// Long.MIN_VALUE.
		assertTrue(new TimeInterval(0, 20).contains(Long.MIN_VALUE));
		// Null on both ends includes any interval; the (Long) cast picks the boxed constructor
		// over the primitive one.
		assertTrue(new TimeInterval((Long) null, null).includes(interval));

		// The input is out of order; (1,5) and (5,9) share 5 and join to (1,9), (30,40) and
		// (35,50) overlap into (30,50), and the result is sorted by start.
		ArrayList<TimeInterval> merged = TimeInterval.mergeIntervals(Arrays.asList(new TimeInterval(30, 40), new TimeInterval(1, 5), new TimeInterval(5, 9), new TimeInterval(35, 50)));
		assertEquals(Arrays.asList(new TimeInterval(1, 9), new TimeInterval(30, 50)), merged);

		// intersect gives the shared part, here (5,10), and null when the intervals do not meet.
		assertEquals(new TimeInterval(5, 10), TimeInterval.intersect(new TimeInterval(0, 10), new TimeInterval(5, 20)));
		assertNull(TimeInterval.intersect(new TimeInterval(1, 2), new TimeInterval(3, 4)));

		// Cutting (3,5) out of (0,10) leaves (0,3) and (5,10): the cut's end points remain in both
		// pieces.
		assertEquals(Arrays.asList(new TimeInterval(0, 3), new TimeInterval(5, 10)), TimeInterval.subtract(new TimeInterval(0, 10), new TimeInterval(3, 5)));
		// An overlap at the right end trims to (0,5), an equal or covering cut leaves nothing, and
		// a disjoint cut returns the interval unchanged.
		assertEquals(Arrays.asList(new TimeInterval(0, 5)), TimeInterval.subtract(new TimeInterval(0, 10), new TimeInterval(5, 20)));
		assertTrue(TimeInterval.subtract(new TimeInterval(0, 10), new TimeInterval(0, 10)).isEmpty());
		assertTrue(TimeInterval.subtract(new TimeInterval(30, 50), new TimeInterval(10, 100)).isEmpty());
		assertEquals(Arrays.asList(new TimeInterval(1000, 2000)), TimeInterval.subtract(new TimeInterval(1000, 2000), new TimeInterval(3000, 4000)));

		// moveInterval sets the start to 100 and keeps the length of 10, so (10,20) becomes
		// (100,110).
		interval.moveInterval(100);
		assertEquals(new TimeInterval(100, 110), interval);
		// resizeInterval(5, 5) widens each side by 5: (100,110) becomes (95,115).
		interval.resizeInterval(5, 5);
		assertEquals(new TimeInterval(95, 115), interval);
	}

	public void testLongIntervals()
	{
		// (1,5) and (3,9) overlap into (1,9); (20,21) stays separate.
		ArrayList<LongInterval> merged = LongInterval.mergeIntervals(Arrays.asList(new LongInterval(1, 5), new LongInterval(3, 9), new LongInterval(20, 21)));
		assertEquals(Arrays.asList(new LongInterval(1, 9), new LongInterval(20, 21)), merged);
		assertEquals(Arrays.asList(new LongInterval(0, 3), new LongInterval(5, 10)), LongInterval.subtract(new LongInterval(0, 10), new LongInterval(3, 5)));
		assertTrue(LongInterval.subtract(new LongInterval(30, 50), new LongInterval(10, 100)).isEmpty());
		assertEquals(Arrays.asList(new LongInterval(0, 10)), LongInterval.subtract(new LongInterval(0, 10), new LongInterval(20, 30)));
		// Argument order does not matter: (5,20) with (0,10) still gives (5,10).
		assertEquals(new LongInterval(5, 10), LongInterval.intersect(new LongInterval(5, 20), new LongInterval(0, 10)));
		// When starts tie, the end decides the order: (1,9) comes before (1,10).
		assertTrue(new LongInterval(1, 9).compareTo(new LongInterval(1, 10)) < 0);
		// size is end minus start, 9 - 1 = 8, not a count of the points in the interval.
		assertEquals(8, new LongInterval(1, 9).size());
	}
}
