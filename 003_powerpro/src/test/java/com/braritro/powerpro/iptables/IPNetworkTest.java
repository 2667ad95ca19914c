/*
 * JUnit 3 tests for IPNetwork. One test prints networks built from a prefix length, a dotted mask
 * and a FlowNetwork. The other asserts the mask values and range subtraction.
 */
package com.braritro.powerpro.iptables;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.powerpro.lan.mserver.FlowNetwork;

import java.util.Arrays;

import junit.framework.TestCase;

public class IPNetworkTest extends TestCase {
  /**
   * Only prints the results; there are no assertions, and a format error is printed rather than
   * failing the test.
   */
  public void testIPNetworkString() {
    try {

      System.out.println(new IPNetwork("0.0.0.0/24").toString());
      System.out.println(new IPNetwork("0.0.0.0/255.255.255.240").toString());
      System.out.println(new IPNetwork("0.0.0.0/255.255.240.0").toString());
      System.out.println(new IPNetwork(new FlowNetwork("0.0.0.0", 28)).toString());
    } catch (InvalidIPFormatException e) {
      e.printStackTrace();
    }
  }

  public void testMasksAndSubtractionStayInThe32Bits() throws Exception {
    IPNetwork network = new IPNetwork("10.20.0.0/24");
    // Both masks are compared as long values, so the /24 mask stays the unsigned 0xFFFFFF00 rather
    // than a negative int.
    assertEquals(0xFFFFFF00L, network.getNetworkMask());
    assertEquals(0xFFL, network.getInverseMask());
    // Cutting 40..60 out of 10..100 is expected to leave two pieces that exclude both cut ends.
    assertEquals(Arrays.asList(new IPNetwork(10, 39), new IPNetwork(61, 100)), IPNetwork.subtract(new IPNetwork(10, 100), new IPNetwork(40, 60)));
  }
}
