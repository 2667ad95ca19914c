/*
 * Represents a mutable span of long values that is printed as millisecond timestamps. Both bounds
 * count as inside the interval, and in containment tests a bound of 0 leaves that side open.
 * mergeIntervals sorts the intervals and repeatedly folds together those that overlap. intersect
 * finds the part two intervals share, and subtract uses intersect to return what is left of the
 * first interval once the second is removed. mergeIntervals copies each interval before it widens
 * it. Single-element input to mergeIntervals, and the no-overlap case of subtract, return the
 * caller's own objects.
 */
package com.braritro.framework.client;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class LongInterval implements Serializable, Comparable<LongInterval> {
	
	/**
	 * Inclusive lower bound, set to Long.MIN_VALUE when the constructor gets a null Long.
	 */
	private long begin;
	private long end;

	public LongInterval(LongInterval interval) {
		begin = interval.getBegin();
		end = interval.getEnd();
	}

	/**
	 * @param begin the interval begin, if Null Long.MIN_VALUE is used
	 * @param end the interval end, if Null Long.MAX_VALUE is used
	 */
	public LongInterval(Long begin, Long end) {
		this.begin = begin != null ? begin : Long.MIN_VALUE; 
		this.end = end != null ? end : Long.MAX_VALUE;
	}

    public LongInterval(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    public void setInterval(LongInterval interval) {
    	begin = interval.getBegin();
    	end = interval.getEnd();
    }
    
    public int hashCode() {
    	// Each bound is cast to int, which keeps its low 32 bits, before the sum. Intervals that
    	// are equal under equals therefore always hash alike.
    	return ((int)begin)*17 + ((int)end)*17;
    }
    
    public boolean equals(Object obj) {
    	if (obj == null)
    		return false;
    	if (obj instanceof LongInterval) {
    		LongInterval other = (LongInterval) obj;
    		return begin == other.begin && end == other.end;
    	}
    	return false;
    }
    
    /**
     * True when both ends of the given interval pass contains, so a bound of 0 on this interval
     * accepts anything on that side.
     */
    public boolean includes(LongInterval interval) {
    	return contains(interval.getBegin()) && contains(interval.getEnd());
    }
    
    public long getEnd() {
        return end;
    }

    public long getBegin() {
        return begin;
    }
    
    public void setBegin(long begin) {
    	this.begin = begin;
    }

    public void setEnd(long end) {
    	this.end = end;
    }
    
    /**
     * Both bounds are inclusive: for [10, 20], the values 10 and 20 are contained and 21 is not.
     */
    public boolean contains(long time) {
        // a bound of 0 is treated as unbounded
        return (time >= (begin != 0 ? begin : Long.MIN_VALUE)) 
        	&& (time <= (end != 0 ? end : Long.MAX_VALUE));
    }
    
    /**
     * Plain long subtraction: for an interval open on both sides, MAX_VALUE minus MIN_VALUE wraps
     * around to -1.
     */
    public long size() {
    	return end - begin;
    }
    
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// An open begin prints as nothing, and an end of MAX_VALUE or MAX_VALUE-1 prints as "+",
    	// so a fully open interval reads " - +".
    	if (begin > Long.MIN_VALUE) {
    		sb.append(dateFormat.format(new Date(begin)));
    	} else {
    		sb.append("");
    	}
    	sb.append(" - ");
    	if (end < Long.MAX_VALUE-1) {
    		sb.append(dateFormat.format(new Date(end)));
    	} else {
    		sb.append("+");
    	}
    	return sb.toString();
    }
    
	@Override
	public int compareTo(LongInterval o) {
		// Orders by begin, then by end, which is the order mergeIntervals walks after sorting:
		// [5,9] comes before [5,12], which comes before [6,7].
		int result = new Long(begin).compareTo(new Long(o.begin));
		if (result == 0) {
			result = new Long(end).compareTo(new Long(o.end));
		}
		return result;
	}	
	
	/**
	 * Subtracts fromLeft from begin and adds fromRight to end; negative arguments shrink the
	 * interval instead.
	 */
	public void resizeInterval(long fromLeft, long fromRight) {
		begin -= fromLeft;
		end += fromRight;
	}
	
	public void moveInterval(long newBegin) {
		// end is computed from the old size before begin changes: [10,25] moved to 100 has size 15
		// and becomes [100,115].
		end = newBegin+size();
		begin = newBegin;
	}

	/**
	 * Repeats sorted passes until a pass widens nothing, and returns the merged intervals in
	 * ascending order. Empty or single-element input is returned as it is.
	 */
	public static ArrayList<LongInterval> mergeIntervals(Collection<? extends LongInterval> intervals) {
		ArrayList<LongInterval> result = new ArrayList<LongInterval>();
		while(true) {
			if (intervals.size() <= 1) {
				result.clear();
				result.addAll(intervals);
				break;
			}
			ArrayList<LongInterval> intervalsList = new ArrayList<LongInterval>(intervals);
			Collections.sort(intervalsList);
			result.clear();
			// The walk starts from a copy of the first sorted interval. The loop then visits that
			// same interval again, and it already lies within temp.
			LongInterval temp = new LongInterval(intervalsList.iterator().next());
			boolean changed = false;
			for (LongInterval interval : intervalsList) {
				// An interval that begins inside temp extends temp's end if it reaches further, so
				// [1,5] followed by [4,9] gives [1,9]. An interval that only ends inside temp
				// pulls temp's begin back. A disjoint interval closes temp and starts a new one.
				if (temp.contains(interval.getBegin())) {
					if (!temp.contains(interval.getEnd())) {
						temp.setEnd(interval.getEnd());
						changed = true;
					}
				} else if (temp.contains(interval.getEnd())) {
					temp.setBegin(interval.getBegin());
					changed = true;
				} else {
					result.add(temp);
					temp = new LongInterval(interval);
				}
			}
			result.add(temp);
			// Any widening runs another pass over this pass's output; the loop stops only after a
			// pass that changes nothing.
			if (changed) {
				intervals = new ArrayList<LongInterval>(result);
			} else {
				break;
			}
		} 
		Collections.sort(result);
		return result;
	}
	
	/**
	 * resultBegin takes whichever begin lies inside the other interval, and resultEnd whichever
	 * end does. For [1,10] and [5,20] this gives [5,10]. resultBegin still being MAX_VALUE means
	 * neither begin lies in the other interval, and null is returned.
	 */
	public static LongInterval intersect(LongInterval interval1, LongInterval interval2) {
		long resultBegin = Long.MAX_VALUE;
		long resultEnd = Long.MIN_VALUE;
		if (interval1.contains(interval2.getBegin())) {
			resultBegin = interval2.getBegin();
		} else if (interval2.contains(interval1.getBegin())) {
			resultBegin = interval1.getBegin();
		}
		if (interval1.contains(interval2.getEnd())) {
			resultEnd = interval2.getEnd();
		} else if (interval2.contains(interval1.getEnd())) {
			resultEnd = interval1.getEnd();
		}
		if (resultBegin == Long.MAX_VALUE)
			return null;
		return new LongInterval(resultBegin, resultEnd);
	}
	
	/**
	 * Returns zero, one or two intervals: the parts of interval1 not covered by interval2. A bound
	 * shared with the overlap stays in the remaining piece.
	 */
	public static Collection<LongInterval> subtract(LongInterval interval1, LongInterval interval2) {
		ArrayList<LongInterval> result = new ArrayList<LongInterval>();
		LongInterval i1 = interval1;
		LongInterval i2 = interval2;
		LongInterval i = intersect(i1, i2);
		if (i != null) {
			// Here interval2 lies fully inside interval1. The non-empty pieces before and after it
			// are kept, so [2,10] minus [3,5] gives [2,3] and [5,10]. Equal sizes mean interval2
			// spans all of interval1, and nothing remains.
			if (i2.equals(i)) {
				if (i1.size() != i2.size()) {
					LongInterval ti = new LongInterval(i1.getBegin(), i2.getBegin());
					if (ti.size() > 0)
						result.add(ti);
					ti = new LongInterval(i2.getEnd(), i1.getEnd());
					if (ti.size() > 0)
						result.add(ti);
				}
			} else if (!i1.equals(i)) {
				// With a partial overlap, only the side of interval1 outside the overlap remains;
				// an interval1 that interval2 covers leaves nothing.
				if (i1.getBegin() == i.getBegin())
					result.add(new LongInterval(i.getEnd(), i1.getEnd()));
				else
					result.add(new LongInterval(i1.getBegin(), i.getBegin()));
			}
		} else {
			// No overlap leaves interval1 whole
			result.add(i1);
		}
		return result;
	}

}
