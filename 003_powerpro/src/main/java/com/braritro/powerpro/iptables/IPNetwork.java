/*
 * Models an inclusive range of IPv4 addresses held as unsigned 32-bit values in longs, plus a
 * network mask and prefix length derived from the range's width. The static helpers intersect,
 * subtract and mergeIntervals build new ranges out of existing ones, and mergeIntervals depends on
 * compareTo ordering by begin and then by end. Every constructor and setter ends by calling
 * calcualateMaskFields, so networkMask and maskBits follow any change to begin or end.
 */
package com.braritro.powerpro.iptables;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.lan.mserver.FlowNetwork;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class IPNetwork implements Serializable, Comparable<IPNetwork> {
  private static final long serialVersionUID = 1L;
  /**
   * Inclusive bounds; equals, hashCode, compareTo and toString look only at these two fields.
   */
  private long begin;
  private long end;
  /**
   * Derived fields recomputed from end minus begin, so a range whose width is not a power of two
   * gets the next larger block.
   */
  private long networkMask;
  private int maskBits;

  /**
   * returns intersection interval, or null if the intervals do not overlap
   */
  public static IPNetwork intersect(IPNetwork interval1, IPNetwork interval2) {
    // Each interval's begin is tested against the other range, and the one that lies inside
    // becomes the result's begin; ends are picked the same way. Example: 10-50 and 30-80 give
    // begin 30 (inside 10-50) and end 50 (inside 30-80), so 30-50.
    long resultBegin = Long.MAX_VALUE;
    long resultEnd = Long.MIN_VALUE;

    if (interval1.contains(interval2.getBegin()))
      resultBegin = interval2.getBegin();
    else if (interval2.contains(interval1.getBegin()))
      resultBegin = interval1.getBegin();

    if (interval1.contains(interval2.getEnd()))
      resultEnd = interval2.getEnd();
    else if (interval2.contains(interval1.getEnd()))
      resultEnd = interval1.getEnd();

    if (resultBegin == Long.MAX_VALUE)
      return null;

    return new IPNetwork(resultBegin, resultEnd);
  }

  /**
   * Merge any overlapping networks.
   * 
   * @param intervals
   *          Collection of intervals
   * @return sorted list of merged intervals
   */
  public static ArrayList<IPNetwork> mergeIntervals(Collection<IPNetwork> intervals) {
    // Works on copies, so the caller's collection is left unchanged; empty input gives an empty
    // list, and a single interval skips the loop.
    ArrayList<IPNetwork> result = new ArrayList<IPNetwork>();
    if (!intervals.isEmpty()) {

      // Each pass sweeps the sorted list, growing temp while the next interval's begin or end
      // falls inside it and closing temp when neither does, until a pass changes nothing. Example:
      // 10-50, 40-80, 90-100 becomes 10-80 and 90-100, and the second pass returns them. Touching
      // ranges such as 10-20 and 21-30 stay apart because 21 is not inside 10-20.
      while (intervals.size() > 1) {
        ArrayList<IPNetwork> intervalsList = new ArrayList<IPNetwork>(intervals);

        Collections.sort(intervalsList);
        result.clear();

        // temp is a copy, so setEnd and setBegin below never alter an input interval.
        IPNetwork temp = new IPNetwork(intervalsList.iterator().next());
        boolean changed = false;
        for (IPNetwork interval : intervalsList) {
          if (temp.contains(interval.getBegin())) {
            if (temp.contains(interval.getEnd())) {
              // nothing
            } else {
              temp.setEnd(interval.getEnd());
              changed = true;
            }
          } else {
            if (temp.contains(interval.getEnd())) {
              temp.setBegin(interval.getBegin());
              changed = true;
            } else {
              result.add(temp);
              temp = new IPNetwork(interval);
            }
          }
        }

        result.add(temp);
        if (changed)
          intervals = new ArrayList<IPNetwork>(result);
        else {
          Collections.sort(result);
          return result;
        }
      }
      result.clear();
      result.addAll(intervals);
    }
    Collections.sort(result);

    return result;
  }

  /**
   * Subtract
   * 
   * @return difference interval list
   */
  public static Collection<IPNetwork> subtract(IPNetwork interval1, IPNetwork interval2) {
    ArrayList<IPNetwork> result = new ArrayList<IPNetwork>();
    // Only a range lying wholly inside interval1 is subtracted; otherwise the result is empty. The
    // ranges are inclusive, so 10-100 minus 40-60 gives 10-39 and 61-100.
    if (interval1.contains(interval2.getBegin()) && interval1.contains(interval2.getEnd())) {
      if (interval1.getBegin() < interval2.getBegin())
        result.add(new IPNetwork(interval1.getBegin(), interval2.getBegin() - 1));
      if (interval1.getEnd() > interval2.getEnd())
        result.add(new IPNetwork(interval2.getEnd() + 1, interval1.getEnd()));
    }
    return result;
  }

  public IPNetwork(long begin, long end) {
    this.setInterval(begin, end);
  }

  public IPNetwork(IPNetwork interval) {
    this.setInterval(interval);
  }

  /**
   * @throws InvalidIPFormatException
   */
  public IPNetwork(FlowNetwork network) throws InvalidIPFormatException {
    this.begin = IPUtils.ipStringToLong(network.getNetworkAddress());
    this.networkMask = 0xFFFFFFFFL << (32 - network.getMaskBits()) & 0xFFFFFFFFL;
    this.begin = this.begin & this.networkMask;
    this.end = this.begin | (this.networkMask ^ 0xFFFFFFFFL);
    calcualateMaskFields();
  }

  /**
   * @param routeNet
   *          IPv4 network in the form <x.x.x.x>/<mask>, where mask is either a dotted network mask or a number of
   *          bits.
   * @throws InvalidIPFormatException
   */
  public IPNetwork(String routeNet) throws InvalidIPFormatException {
    String[] networkParts = routeNet.split("/");
    this.begin = IPUtils.ipStringToLong(networkParts[0]);
    if (networkParts[1].contains(".")) {
      if (!IPUtils.isValidNetMask(networkParts[1])) {
        throw new InvalidIPFormatException(networkParts[1]);
      }
      this.networkMask = IPUtils.ipStringToLong(networkParts[1]);
    } else {
      int maskBits = Integer.parseInt(networkParts[1]);
      this.networkMask = 0xFFFFFFFFL << (32 - maskBits) & 0xFFFFFFFFL;
    }
    this.begin = this.begin & this.networkMask;
    this.end = this.begin | (this.networkMask ^ 0xFFFFFFFFL);
    calcualateMaskFields();
  }

  private void calcualateMaskFields() {
    this.maskBits = 0;
    long tmp = this.end - this.begin;
    while (tmp > 0) {
      tmp /= 2;
      this.maskBits++;
    }
    this.networkMask = 0xFFFFFFFFL << this.maskBits & 0xFFFFFFFFL;
    this.maskBits = 32 - this.maskBits;
  }

  @Override
  public int compareTo(IPNetwork o) {
    // Begin first, then end; this is the order mergeIntervals sweeps in.
    int result = new Long(this.begin).compareTo(new Long(o.begin));
    if (result == 0) {
      result = new Long(this.end).compareTo(new Long(o.end));
    }
    return result;
  }

  // a zero begin or end is treated as unbounded
  public boolean contains(long value) {
    if (value >= (this.begin != 0 ? this.begin : Long.MIN_VALUE)) {
      if (value <= (this.end != 0 ? this.end : Long.MAX_VALUE)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IPNetwork) {
      IPNetwork other = (IPNetwork) obj;
      if (this.begin == other.begin && this.end == other.end)
        return true;
    }
    return false;
  }

  public long getBegin() {
    return this.begin;
  }

  public long getEnd() {
    return this.end;
  }

  public long getInverseMask() {
    // Host bits of the mask, such as 0xFF for a /24.
    return 0xFFFFFFFFL ^ this.networkMask;
  }

  public int getMaskBits() {
    return this.maskBits;
  }

  public long getNetworkMask() {
    return this.networkMask;
  }

  @Override
  public int hashCode() {
    return (int) this.begin * 17 + (int) this.end * 17;
  }

  public void setBegin(long begin) {
    this.begin = begin;
    calcualateMaskFields();
  }

  public void setEnd(long end) {
    this.end = end;
    calcualateMaskFields();
  }

  public void setInterval(long begin, long end) {
    this.begin = begin;
    this.end = end;
    calcualateMaskFields();
  }

  public void setInterval(IPNetwork interval) {
    this.setInterval(interval.getBegin(), interval.getEnd());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(IPUtils.ipLongToString(this.begin));
    sb.append(" - ");
    sb.append(IPUtils.ipLongToString(this.end));

    return sb.toString();
  }
}
