/*
 * Represents a mutable span of millisecond timestamps. Both bounds are inclusive, and a bound of 0
 * leaves that side open in containment tests. Sizes are computed in double arithmetic, and
 * subtract uses isZeroSize to drop empty pieces. mergeIntervals sorts the intervals and folds
 * overlapping ones together in repeated passes. intersect returns the shared part of two
 * intervals, or null, and subtract builds on it. Single-element input to mergeIntervals, and the
 * no-overlap case of subtract, return the caller's own objects.
 */
package com.braritro.framework.client;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TimeInterval implements Serializable, Comparable<TimeInterval> {
	
	/**
	 * Inclusive start in milliseconds, set to Long.MIN_VALUE when the constructor gets a null
	 * Long.
	 */
	private long begin;
	private long end;

	public TimeInterval(TimeInterval interval) {
		begin = interval.getBegin();
		end = interval.getEnd();
	}

	/**
	 * @param begin the interval begin, if Null Long.MIN_VALUE is used
	 * @param end the interval end, if Null Long.MAX_VALUE is used
	 */
	public TimeInterval(Long begin, Long end) {
		this.begin = begin != null ? begin : Long.MIN_VALUE; 
		this.end = end != null ? end : Long.MAX_VALUE;
	}

    public TimeInterval(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    public void setInterval(TimeInterval interval) {
    	begin = interval.getBegin();
    	end = interval.getEnd();
    }
    
    public int hashCode() {
    	// The low 32 bits of each bound, each multiplied by 17 and summed. Intervals equal under
    	// equals always share a hash.
    	return ((int)begin)*17 + ((int)end)*17;
    }
    
    public boolean equals(Object obj) {
    	if (obj == null)
    		return false;
    	if (obj instanceof TimeInterval) {
    		TimeInterval other = (TimeInterval) obj;
    		return begin == other.begin && end == other.end;
    	}
    	return false;
    }
    
    /**
     * True when both ends of the argument pass contains, including the rule that a 0 bound here is
     * open.
     */
    public boolean includes(TimeInterval interval) {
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
     * Inclusive on both sides: [10, 20] contains 10 and 20 but not 21.
     */
    public boolean contains(long time) {
        // a bound of 0 is treated as unbounded
        return (time >= (begin != 0 ? begin : Long.MIN_VALUE)) 
        	&& (time <= (end != 0 ? end : Long.MAX_VALUE));
    }
    
    public boolean isZeroSize() {
    	// True when the difference, computed in double like size, is exactly 0.
    	return ((double)end-begin) == 0;
    }
    
    public double size() {
    	// end is widened to double before subtracting, so [MIN_VALUE, MAX_VALUE] gives about
    	// 1.8e19 rather than wrapping around in long arithmetic.
    	return ((double)end)-begin;
    }
    
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// An open begin prints as an empty string, and an end of MAX_VALUE or MAX_VALUE-1 prints
    	// as "+".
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
	public int compareTo(TimeInterval o) {
		// Sorts by begin, then by end, which is the order the merge walk needs: [5,9] comes before
		// [5,12], which comes before [6,7].
		int result = new Long(begin).compareTo(new Long(o.begin));
		if (result == 0) {
			result = new Long(end).compareTo(new Long(o.end));
		}
		return result;
	}	
	
	/**
	 * Moves begin left by fromLeft and end right by fromRight; negative values shrink the
	 * interval.
	 */
	public void resizeInterval(long fromLeft, long fromRight) {
		begin -= fromLeft;
		end += fromRight;
	}
	
	public void moveInterval(long newBegin) {
		// The old size is read before begin changes and is cast back to long: [10,25] moved to 100
		// becomes [100,115].
		end = newBegin+(long)size();
		begin = newBegin;
	}

	/**
	 * Merges overlapping intervals in repeated sorted passes until nothing widens, and returns
	 * them in ascending order. Empty or single-element input is returned unchanged.
	 */
	public static ArrayList<TimeInterval> mergeIntervals(Collection<? extends TimeInterval> intervals) {
		ArrayList<TimeInterval> result = new ArrayList<TimeInterval>();
		while(true) {
			if (intervals.size() <= 1) {
				result.clear();
				result.addAll(intervals);
				break;
			}
			ArrayList<TimeInterval> intervalsList = new ArrayList<TimeInterval>(intervals);
			Collections.sort(intervalsList);
			result.clear();
			// The walk starts from a copy of the first sorted interval, which the loop then meets
			// again as already covered.
			TimeInterval temp = new TimeInterval(intervalsList.iterator().next());
			boolean changed = false;
			for (TimeInterval interval : intervalsList) {
				// An interval that starts inside temp stretches temp's end when it reaches
				// further, so [1,5] then [4,9] gives [1,9]. One that only ends inside temp moves
				// temp's begin back. A disjoint one closes temp and starts a new one.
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
					temp = new TimeInterval(interval);
				}
			}
			result.add(temp);
			// A pass that widened anything is repeated on its own output; the loop ends after a
			// pass with no change.
			if (changed) {
				intervals = new ArrayList<TimeInterval>(result);
			} else {
				break;
			}
		} 
		Collections.sort(result);
		return result;
	}
	
	/**
	 * resultBegin is whichever begin falls inside the other interval, and resultEnd whichever end
	 * does, so [1,10] and [5,20] give [5,10]. When neither begin falls inside the other,
	 * resultBegin stays MAX_VALUE and null is returned.
	 */
	public static TimeInterval intersect(TimeInterval interval1, TimeInterval interval2) {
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
		return new TimeInterval(resultBegin, resultEnd);
	}
	
	/**
	 * Returns the parts of interval1 outside interval2 as zero, one or two intervals, and the
	 * bound shared with the overlap stays in each piece.
	 */
	public static ArrayList<TimeInterval> subtract(TimeInterval interval1, TimeInterval interval2) {
		ArrayList<TimeInterval> result = new ArrayList<TimeInterval>();
		TimeInterval i1 = interval1;
		TimeInterval i2 = interval2;
		TimeInterval i = intersect(i1, i2);
		if (i != null) {
			// interval2 lies within interval1 here, and the non-empty pieces on either side are
			// kept: [2,10] minus [3,5] gives [2,3] and [5,10]. Equal sizes mean interval2 covers
			// all of interval1, so nothing remains.
			if (i2.equals(i)) {
				if (i1.size() != i2.size()) {
					TimeInterval ti = new TimeInterval(i1.getBegin(), i2.getBegin());
					if (!ti.isZeroSize())
						result.add(ti);
					ti = new TimeInterval(i2.getEnd(), i1.getEnd());
					if (!ti.isZeroSize())
						result.add(ti);
				}
			} else if (!i1.equals(i)) {
				// With a partial overlap, only the side of interval1 outside the overlap remains;
				// an interval1 that interval2 covers leaves nothing.
				if (i1.getBegin() == i.getBegin())
					result.add(new TimeInterval(i.getEnd(), i1.getEnd()));
				else
					result.add(new TimeInterval(i1.getBegin(), i.getBegin()));
			}
		} else {
			// No overlap leaves interval1 whole
			result.add(i1);
		}
		return result;
	}

}
