/*
 * Keeps an in-memory model of the mangle table and applies it to the host by running iptables
 * through sudo. Construction scans the host's IPv4 interface addresses, stores merged network
 * ranges for the internal interface eth1, then appends accept rules to PREROUTING and sets its
 * policy to DROP. IPTablesChain and IPTablesRule mirror chains and rules; each chain edit that
 * changes the rule list also issues the matching iptables command. scanCurrentIpTables reads the
 * live table back into the same model.
 */
package com.braritro.powerpro.iptables;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IPTablesParser {

  class IPTablesChain {
    String name;
    String defaultPolicy = "ACCEPT";
    ArrayList<IPTablesRule> chainRules = new ArrayList<IPTablesRule>();
    long packets;
    long bytes;

    IPTablesChain(String name) {
      this.name = name;
    }

    public void addRule(IPTablesRule rule) throws IOException {
      this.chainRules.add(rule);
      IPTablesParser.this.executeIpTables("-A " + this.name + " " + rule.getRuleCommand());
    }

    /**
     * List positions count from 0 and iptables rule numbers from 1, so index 0 becomes rule 1.
     */
    public void insertRule(int index, IPTablesRule rule) throws IOException {
      this.chainRules.add(index, rule);
      IPTablesParser.this.executeIpTables("-I " + this.name + " " + (index + 1) + " " + rule.getRuleCommand());
    }

    /**
     * Same shift as insertRule: index 2 deletes iptables rule 3.
     */
    public void removeRule(int index) throws IOException {
      this.chainRules.remove(index);
      IPTablesParser.this.executeIpTables("-D " + this.name + " " + (index + 1));
    }

    /**
     * Matching uses equals, which ignores mac, target and counters; iptables deletes by full rule
     * specification, and only when a matching entry was in the list.
     */
    public void removeRule(IPTablesRule rule) throws IOException {
      if (this.chainRules.remove(rule))
        IPTablesParser.this.executeIpTables("-D " + this.name + " " + rule.getRuleCommand());
    }
  }

  class IPTablesRule {
    String source;
    String destination;
    String mac;
    String target = "ACCEPT";
    String intf;
    String module;
    String proto;
    String dstport;
    long packets;
    long bytes;

    @Override
    public boolean equals(Object obj) {
      // Compares source, destination, intf, module, proto and dstport, with two nulls counting as
      // equal; mac, target, packets and bytes play no part.
      IPTablesRule that = (IPTablesRule) obj;
      if (that == null)
        return false;

      if (this.source == null ? this.source != that.source : !this.source.equals(that.source))
        return false;

      if (this.destination == null ? this.destination != that.destination : !this.destination.equals(that.destination))
        return false;

      if (this.intf == null ? this.intf != that.intf : !this.intf.equals(that.intf))
        return false;

      if (this.module == null ? this.module != that.module : !this.module.equals(that.module))
        return false;

      if (this.proto == null ? this.proto != that.proto : !this.proto.equals(that.proto))
        return false;

      if (this.dstport == null ? this.dstport != that.dstport : !this.dstport.equals(that.dstport))
        return false;

      return true;
    }

    /**
     * Example: intf eth1, proto udp, dstport 67:68 and the default target give " -i eth1 -p udp
     * --dport 67:68 -j ACCEPT", with a leading space that follows the chain name in callers.
     */
    public String getRuleCommand() {
      StringBuilder result = new StringBuilder();

      if (this.source != null)
        result.append(" -s " + this.source);

      if (this.destination != null)
        result.append(" -d " + this.destination);

      if (this.intf != null)
        result.append(" -i " + this.intf);

      if (this.proto != null)
        result.append(" -p " + this.proto);

      // A mac module is left out here because the mac field below writes its own -m mac match.
      if (this.module != null)
        if (!this.module.equals("mac"))
          result.append(" -m " + this.module);

      if (this.mac != null)
        result.append(" -m mac --mac-source " + this.mac);

      // iptables accepts --dport only after a -p protocol, so the port is dropped without one.
      if (this.dstport != null && this.proto != null) {
        result.append(" --dport " + this.dstport);
      }
      if (this.target != null)
        result.append(" -j " + this.target);

      return result.toString();
    }
  }

  public static void main(String[] args) {
    try {
      new IPTablesParser();
      processArgs(args);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void processArgs(String[] args) {

  }

  /**
   * Every interface gets a list, left empty when it has only IPv6 addresses; each kept address is
   * printed with its prefix length and any broadcast.
   */
  private static HashMap<String, ArrayList<InterfaceAddress>> scanInterfaces() throws SocketException {
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    HashMap<String, ArrayList<InterfaceAddress>> result = new HashMap<String, ArrayList<InterfaceAddress>>();

    while (interfaces.hasMoreElements()) {
      NetworkInterface iface = interfaces.nextElement();
      System.out.println("Interface: " + iface.getName());
      ArrayList<InterfaceAddress> addressList = new ArrayList<InterfaceAddress>();
      result.put(iface.getName(), addressList);
      List<InterfaceAddress> ifaceList = iface.getInterfaceAddresses();
      for (InterfaceAddress ifaceAddress : ifaceList) {
        if (!(ifaceAddress.getAddress() instanceof Inet6Address)) {
          addressList.add(ifaceAddress);
          System.out.print(ifaceAddress.getAddress().getHostAddress() + "/" + ifaceAddress.getNetworkPrefixLength());
          if (ifaceAddress.getBroadcast() != null)
            System.out.println(" " + ifaceAddress.getBroadcast().getHostAddress());
          else
            System.out.println();
        }
      }
    }
    return result;
  }

  private ArrayList<String> extInterfaces = new ArrayList<String>();
  private ArrayList<String> intInterfaces = new ArrayList<String>();
  private HashMap<String, ArrayList<IPNetwork>> networksMap = new HashMap<String, ArrayList<IPNetwork>>();
  private HashMap<String, IPTablesChain> iptRulesMap = new HashMap<String, IPTablesChain>();

  /**
   * Each rule from buildInitialRules runs iptables at once, so construction stops with an
   * IOException at the first command that writes an error.
   */
  IPTablesParser() throws IOException {
    this.extInterfaces.add("eth0");
    this.intInterfaces.add("eth1");

    HashMap<String, ArrayList<InterfaceAddress>> interfacesMap = scanInterfaces();
    buildNetworksMap(this.intInterfaces, interfacesMap);
    buildInitialRules(interfacesMap);
  }

  /**
   * All rules keep the default ACCEPT target: all traffic on eth0, DHCP on udp ports 67 to 68 on
   * eth1, and loopback. putChainIntoMap sends the DROP policy only after these rules are appended,
   * so the accept rules are in place when it takes effect.
   */
  private void buildInitialRules(HashMap<String, ArrayList<InterfaceAddress>> interfacesMap) throws IOException {
    IPTablesChain prerouting = requestExistingChain("PREROUTING");
    IPTablesRule rule;
    for (String intf : this.extInterfaces) {
      rule = new IPTablesRule();
      rule.intf = intf;
      prerouting.addRule(rule);
    }
    for (String intf : this.intInterfaces) {
      rule = new IPTablesRule();
      rule.intf = intf;
      rule.proto = "udp";
      rule.dstport = "67:68";
      prerouting.addRule(rule);
    }
    IPTablesRule ruleLocalhost = new IPTablesRule();
    ruleLocalhost.intf = "lo";
    prerouting.addRule(ruleLocalhost);
    prerouting.defaultPolicy = "DROP";

    putChainIntoMap(prerouting);
  }

  private void buildNetworksMap(ArrayList<String> intInterfaces, HashMap<String, ArrayList<InterfaceAddress>> interfacesMap)
      throws SocketException {
    ArrayList<IPNetwork> networkIntervals;
    ArrayList<InterfaceAddress> intAddressList;
    for (String intf : intInterfaces) {
      networkIntervals = new ArrayList<IPNetwork>();
      intAddressList = interfacesMap.get(intf);
      // A host without this interface has no networks on it
      if (intAddressList == null) {
        continue;
      }
      for (InterfaceAddress ifAdr : intAddressList) {
        long start = -1;
        long end = -1;
        try {
          start = IPUtils.ipStringToLong(ifAdr.getAddress().getHostAddress());
          // An address without a broadcast, such as a /32 or a point-to-point one, ends at the last
          // address of its prefix
          end = ifAdr.getBroadcast() != null ? IPUtils.ipStringToLong(ifAdr.getBroadcast().getHostAddress())
              : start | (0xFFFFFFFFL >>> ifAdr.getNetworkPrefixLength());
        } catch (InvalidIPFormatException e) {
        }
        long mask = ((1 << (32 - ifAdr.getNetworkPrefixLength())) - 1) ^ 0xFFFFFFFFL;
        start = start & mask;
        networkIntervals.add(new IPNetwork(start, end));
      }
      // Addresses on one interface that share a subnet collapse into one range here.
      networkIntervals = IPNetwork.mergeIntervals(networkIntervals);
      this.networksMap.put(intf, networkIntervals);
    }
  }

  private void executeIpTables(String commandOptions) throws IOException {
    // Only stderr is read: its first line, if any, becomes the IOException message, so any error
    // output counts as failure, warnings included.
    Process process = Runtime.getRuntime().exec("sudo /sbin/iptables -t mangle " + commandOptions);

    ArrayList<String> errorLines = readStream(process.getErrorStream());
    Iterator i = errorLines.iterator();

    if (i.hasNext()) {
      String line = (String) i.next();
      throw new IOException(line);
    }
  }

  public void processLease(HashMap<String, String> leaseParameters) {

  }

  /**
   * The chain is recorded before the command runs, so it stays in the map even if iptables rejects
   * it; PREROUTING is built into iptables and only gets its policy set, while other names are
   * created with -N.
   */
  private void putChainIntoMap(IPTablesChain chain) throws IOException {
    this.iptRulesMap.put(chain.name, chain);

    if (chain.name.equals("PREROUTING")) {
      this.executeIpTables("-P " + chain.name + " " + chain.defaultPolicy);
    } else {
      this.executeIpTables("-N " + chain.name);
    }
  }

  private ArrayList<String> readStream(InputStream inputStream) throws IOException {
    ArrayList<String> result = new ArrayList<String>();

    BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line = null; // not declared within while loop
      // Reads to end of stream, so this returns only once the process closes it; the reader is
      // closed on every outcome.
      while ((line = input.readLine()) != null) {
        result.add(line);
      }
      return result;
    } finally {
      input.close();
    }
  }

  /**
   * Creates no iptables chain; a new chain reaches iptables only through putChainIntoMap.
   */
  private IPTablesChain requestExistingChain(String name) {
    IPTablesChain chain = this.iptRulesMap.get(name);
    if (chain == null)
      chain = new IPTablesChain(name);
    this.iptRulesMap.put(name, chain);
    return chain;
  }

  /**
   * Lines are split on single spaces and each recognised flag takes its following tokens through
   * ++i. Example: -A PREROUTING -i eth1 -p udp -m udp --dport 67:68 -c 10 840 -j ACCEPT gives intf
   * eth1, proto udp, module udp, dstport 67:68, 10 packets, 840 bytes and target ACCEPT.
   */
  private HashMap<String, IPTablesChain> scanCurrentIpTables() throws IOException {
    HashMap<String, IPTablesChain> iptRulesMap = new HashMap<String, IPTablesChain>();
    Process process = Runtime.getRuntime().exec("sudo /sbin/iptables -S -v -t mangle");

    ArrayList<String> inputLines = readStream(process.getInputStream());
    // Empty standard output is taken as failure: the error output is printed and an empty map
    // returned.
    if (inputLines.isEmpty()) {
      ArrayList<String> errorLines = readStream(process.getErrorStream());
      for (String line : errorLines)
        System.out.println(line);
      return iptRulesMap;
    }
    IPTablesChain chain;

    for (String line : inputLines) {
      System.out.println(line);
      String[] lineOptions = line.split(" ");
      if (lineOptions[0].equals("-P")) {
        chain = new IPTablesChain(lineOptions[1]);
        chain.defaultPolicy = lineOptions[2];
        // Scanning from the policy token on finds the -c counters that -v adds to policy lines.
        for (int i = 2; i < lineOptions.length; i++) {
          if (lineOptions[i].equals("-c")) {
            chain.packets = Long.parseLong(lineOptions[++i]);
            chain.bytes = Long.parseLong(lineOptions[++i]);
          }
        }
        iptRulesMap.put(chain.name, chain);
      }
      if (lineOptions[0].equals("-N")) {
        chain = new IPTablesChain(lineOptions[1]);
        iptRulesMap.put(chain.name, chain);
      }
      if (lineOptions[0].equals("-A")) {
        String chainName = lineOptions[1];
        IPTablesRule rule = new IPTablesRule();
        for (int i = 2; i < lineOptions.length; i++) {
          if (lineOptions[i].equals("-i")) {
            rule.intf = lineOptions[++i];
          } else if (lineOptions[i].equals("-d")) {
            rule.destination = lineOptions[++i];
          } else if (lineOptions[i].equals("-s")) {
            rule.source = lineOptions[++i];
          } else if (lineOptions[i].equals("-j")) {
            rule.target = lineOptions[++i];
          } else if (lineOptions[i].equals("-m")) {
            rule.module = lineOptions[++i];
          } else if (lineOptions[i].equals("--mac-source")) {
            rule.mac = lineOptions[++i];
          } else if (lineOptions[i].equals("-p")) {
            rule.proto = lineOptions[++i];
          } else if (lineOptions[i].equals("--dport")) {
            rule.dstport = lineOptions[++i];
          } else if (lineOptions[i].equals("-c")) {
            rule.packets = Long.parseLong(lineOptions[++i]);
            rule.bytes = Long.parseLong(lineOptions[++i]);
          }
        }
        // The rule goes into the chain already read from this output's -P or -N line for
        // chainName.
        iptRulesMap.get(chainName).chainRules.add(rule);
      }
    }
    return iptRulesMap;
  }
}
