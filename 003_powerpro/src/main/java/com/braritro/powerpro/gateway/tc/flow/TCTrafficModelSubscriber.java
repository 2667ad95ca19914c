/*
 * Sets up Linux tc ingress filtering so that source addresses of an interface's networks can be
 * matched per host. Each setup method deletes the root qdisc first, accepting only the exact
 * "RTNETLINK answers: Invalid argument" error, and then adds commands in a fixed order. For
 * internal and virtual interfaces it adds an ingress qdisc and a u32 root filter. For each network
 * it then builds a hash table with one bucket per address, links it from table 800:, and adds a
 * drop filter per address. The external setup only clears the root qdisc, and the lease and flow
 * hooks do nothing.
 */
package com.braritro.powerpro.gateway.tc.flow;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCHashHandlesUtil;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.FlowDescriptor;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

import org.picocontainer.annotations.Inject;

public class TCTrafficModelSubscriber extends TCFlow {

    public static void main(String[] args) {
        try {
            TCTrafficModelSubscriber trafficModel = new TCTrafficModelSubscriber();
            // What the container injects otherwise
            trafficModel.runtime = new LinuxRuntime();
            // The interfaces field must be assigned before the setup calls below, because they
            // read networks or validate names through it.
            trafficModel.interfaces = new Interfaces();
            trafficModel.setVirtualInterface("ifb0");
            trafficModel.addInternalInterface("vlan6");
            trafficModel.addExternalInterface("vlan2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the container injects it, and every setup method dereferences it.
     */
    @Inject
    private Interfaces interfaces;

    public TCTrafficModelSubscriber() throws SocketException {
    }

    @Override
    public ArrayList<String> state(Lease lease) {
        // Reports no state by returning null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    protected void activateFlow(FlowDescriptor flow) {
    }

    @Override
    protected void addExternalInterface(String intfName) throws IOException, TCException {
        // The name is checked through Interfaces before any tc command runs.
        interfaces.checkInterface(intfName);

        try {
            executeTc("q del dev " + intfName + " root");
        } catch (IOException ex) {
            // The message text must match exactly; any other failure is rethrown and stops the
            // setup.
            if (!ex.getMessage().equals("RTNETLINK answers: Invalid argument"))
                throw ex;
        }
    }

    @Override
    protected void addInternalInterface(String intfName) throws TCException, IOException {
        interfaces.checkInterface(intfName);

        try {
            executeTc("q del dev " + intfName + " root");
        } catch (IOException ex) {
            if (!ex.getMessage().equals("RTNETLINK answers: Invalid argument"))
                throw ex;
        }

        // The ingress qdisc gets handle ffff:, which every later filter names as parent ffff:0, so
        // it must exist before them.
        executeTc(String.format("qdis add dev %1$s handle ffff: ingress", intfName));
        executeTc(String.format("filter add dev %1$s parent ffff:0 prio 5 protocol ip u32", intfName));

        ArrayList<IPNetwork> networks = interfaces.getInterfaceNetworks(intfName);
        for(IPNetwork network : networks) {
            // For a /24 running from .0 to .255, netSize is 255 and the divisor passed to tc is
            // 256, one bucket per address.
            long netSize = network.getEnd() - network.getBegin();
            int hashTable = TCHashHandlesUtil.requestHashList(network, 2, 65535);

            executeTc(String.format("filter add dev %1$s parent ffff:0 prio 5 handle %2$x: protocol ip u32 divisor %3$d", intfName, hashTable, netSize + 1));

            // Counts the binary digits of netSize: 255 gives 8 bits, so the prefix is 32-8 = 24; a
            // single-address network gives 0 bits and a /32.
            long tmp = netSize;
            int bits = 0;
            while(tmp > 0) {
                tmp /= 2;
                bits++;
            }
            // Offset 12 is the IPv4 source address, so the mask (0x000000ff for netSize 255) picks
            // the bucket. That bucket equals ip - begin, the index used below, when begin has
            // those low bits clear.
            executeTc(String.format("filter add dev %1$s protocol ip parent ffff:0 prio 5 u32 ht 800:: match ip src %3$s/%4$d hashkey mask 0x%5$08x at 12 link %2$x:",
                    intfName, hashTable, IPUtils.ipLongToString(network.getBegin()), 32 - bits, netSize));
            long ip = network.getBegin();
            // The bound is inclusive, so a /24 issues 256 separate tc commands here.
            while(ip <= network.getEnd()) {
                executeTc(String.format("filter add dev %1$s protocol ip parent ffff:0 prio 5 u32 ht %2$x:%3$x: match ip src %4$s/32 action gact drop",
                        intfName, hashTable, ip - network.getBegin(), IPUtils.ipLongToString(ip)));
                ip++;
            }
        }
    }

    @Override
    protected void addLease(FlowDescriptor flow, Lease lease) throws InvalidIPFormatException, TCException, IOException {
    }

    @Override
    protected void changeLease(Lease activeLeas, Lease newlease) throws InvalidIPFormatException, TCException, IOException {
    }

    @Override
    protected void deactivateFlow(FlowDescriptor flow) {
    }

    @Override
    public void initialize() throws Exception {
    }

    @Override
    protected void removeLease(Lease lease) throws IOException {
    }

    @Override
    protected void setVirtualInterface(String intfName) throws Exception {
        // Runs the same sequence as addInternalInterface, but without the checkInterface
        // validation.
        try {
            executeTc("q del dev " + intfName + " root");
        } catch (IOException ex) {
            if (!ex.getMessage().equals("RTNETLINK answers: Invalid argument"))
                throw ex;
        }

        executeTc(String.format("qdis add dev %1$s handle ffff: ingress", intfName));
        executeTc(String.format("filter add dev %1$s parent ffff:0 prio 5 protocol ip u32", intfName));

        ArrayList<IPNetwork> networks = interfaces.getInterfaceNetworks(intfName);
        for(IPNetwork network : networks) {
            long netSize = network.getEnd() - network.getBegin();
            int hashTable = TCHashHandlesUtil.requestHashList(network, 2, 65535);

            executeTc(String.format("filter add dev %1$s parent ffff:0 prio 5 handle %2$x: protocol ip u32 divisor %3$d", intfName, hashTable, netSize + 1));

            long tmp = netSize;
            int bits = 0;
            while(tmp > 0) {
                tmp /= 2;
                bits++;
            }
            executeTc(String.format("filter add dev %1$s protocol ip parent ffff:0 prio 5 u32 ht 800:: match ip src %3$s/%4$d hashkey mask 0x%5$08x at 12 link %2$x:",
                    intfName, hashTable, IPUtils.ipLongToString(network.getBegin()), 32 - bits, netSize));
            long ip = network.getBegin();
            while(ip <= network.getEnd()) {
                executeTc(String.format("filter add dev %1$s protocol ip parent ffff:0 prio 5 u32 ht %2$x:%3$x: match ip src %4$s/32 action gact drop",
                        intfName, hashTable, ip - network.getBegin(), IPUtils.ipLongToString(ip)));
                ip++;
            }
        }
    }
}
