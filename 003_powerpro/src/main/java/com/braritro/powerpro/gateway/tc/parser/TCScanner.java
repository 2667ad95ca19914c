/*
 * Rebuilds a model of the Linux traffic-control setup from tc's listings and reports, for one IP,
 * the hash-table entries that hold it, each with the chain of tc lines that leads to it. scanTC
 * calls parseTCData, which runs the inner parser in a fixed order: qdiscs first, then classes per
 * interface, then filters per qdisc. Each step needs the objects the step before it built. Objects
 * are keyed by strings that join the interface name, a space and the tc handle, because the same
 * handle can appear on several interfaces. Each listing is merged into one lower-cased line per
 * entry and written to a log file before it is parsed.
 */
package com.braritro.powerpro.gateway.tc.parser;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.tc.TCException;
import com.braritro.powerpro.gateway.tc.TCQueueHandleUtil;
import com.braritro.powerpro.gateway.tc.TCUtil;
import com.braritro.powerpro.gateway.tc.model.HFSCClassDescriptor;
import com.braritro.powerpro.gateway.tc.model.TCCBQClass;
import com.braritro.powerpro.gateway.tc.model.TCCBQQueue;
import com.braritro.powerpro.gateway.tc.model.TCClass;
import com.braritro.powerpro.gateway.tc.model.TCDivisor;
import com.braritro.powerpro.gateway.tc.model.TCFilter;
import com.braritro.powerpro.gateway.tc.model.TCHFSCClass;
import com.braritro.powerpro.gateway.tc.model.TCHFSCQueue;
import com.braritro.powerpro.gateway.tc.model.TCHashTable;
import com.braritro.powerpro.gateway.tc.model.TCHashTableElement;
import com.braritro.powerpro.gateway.tc.model.TCIngressQueue;
import com.braritro.powerpro.gateway.tc.model.TCObject;
import com.braritro.powerpro.gateway.tc.model.TCQueue;
import com.braritro.powerpro.gateway.tc.model.TCRouteFilter;
import com.braritro.powerpro.gateway.tc.model.TCU32Filter;
import com.braritro.powerpro.gateway.tc.model.TCU32Match;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.lan.mserver.CBQFlowProperties;
import com.braritro.powerpro.lan.mserver.HFSCServiceCurve;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gets executeTc from TCUtil, which the inner parser calls for every listing, and main assigns the
 * runtime field before it scans.
 */
public class TCScanner extends TCUtil {
    private static final Logger LOGGER = Logger.getLogger(TCScanner.class.getName());
    /**
     * Splits tc lines into tokens, and also joins the parts of composite map keys, so "intf 1:"
     * means handle "1:" on interface "intf".
     */
    private static final String SPACE = " ";

    /**
     * Manual entry point. It gives the scanner a LinuxRuntime, scans one fixed address and prints
     * each result line. If any step throws, it prints the stack trace instead.
     */
    public static void main(String[] args) {
        TCScanner scanner = new TCScanner();
        scanner.runtime = new LinuxRuntime();
        try {
            ArrayList<String> result = scanner.scanTC("192.168.241.3");
            for (String str : result) {
                System.out.println(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The output is grouped by hash element. A group starts with optional "source IP:" and
     * "destination IP:" lines, then has the tc lines from the topmost object down to the element's
     * class, and ends with an empty line. An element with no flow class adds only its own tc line.
     * The method is synchronized, so scans on one instance run one at a time. If no table has
     * elements for ip, the list is empty.
     */
    public synchronized ArrayList<String> scanTC(String ip) throws Exception {
        // These maps are filled in place by parseTCData. parentChildsMap maps "intf parent-handle"
        // to the qdiscs under it, and classesMap maps an interface to its classes keyed by handle
        // alone.
        HashMap<String, ArrayList<TCObject>> parentChildsMap = new HashMap<String, ArrayList<TCObject>>();
        HashSet<String> interfaces = new HashSet<String>();
        HashMap<String, HashMap<String, TCClass>> classesMap = new HashMap<String, HashMap<String, TCClass>>();
        HashMap<String, TCFilter> filtersMap = new HashMap<String, TCFilter>();
        parseTCData(parentChildsMap, interfaces, classesMap, filtersMap);
        // Groups filters by the handle string of the class they send traffic to. The upward walk
        // uses it so that each class in the chain is followed by the filters that point at it.
        HashMap<String, ArrayList<TCFilter>> flowToFilterMap = new HashMap<String, ArrayList<TCFilter>>();
        for (TCFilter filter : filtersMap.values()) {
            if (filter.getFlow() != null) {
                ArrayList<TCFilter> filterList = flowToFilterMap.get(filter.getFlow().getHandleAsString());
                if (filterList == null) {
                    filterList = new ArrayList<TCFilter>();
                    flowToFilterMap.put(filter.getFlow().getHandleAsString(), filterList);
                }
                filterList.add(filter);
            }
        }
        ArrayList<String> result = new ArrayList<String>();
        for (TCFilter filter : filtersMap.values()) {
            // Only divisors own hash tables, so only they can give elements for an IP.
            if (filter instanceof TCDivisor) {
                TCHashTable hashTable = ((TCDivisor) filter).getHashTable();
                // A null result means the table has nothing for this address, and the table is
                // skipped.
                ArrayList<TCHashTableElement> elements = hashTable.getTableElements(ip);
                if (elements == null) {
                    continue;
                }
                for (TCHashTableElement element : elements) {
                    if (element.getFlow() != null) {
                        if (element.getSourceIp() != null) {
                            result.add(new StringBuilder("source IP: ").append(element.getSourceIp()).toString());
                        }
                        if (element.getDestIp() != null) {
                            result.add(new StringBuilder("destination IP: ").append(element.getDestIp()).toString());
                        }
                        // Walk up from the flow class to the root, collecting the filters attached on the way
                        ArrayList<TCObject> flowObjects = new ArrayList<TCObject>();
                        TCObject obj = element.getFlow();
                        while (obj != null) {
                            flowObjects.add(obj);
                            ArrayList<TCFilter> filterList = flowToFilterMap.get(obj.getHandleAsString());
                            if (filterList != null) {
                                for (TCFilter f : filterList) {
                                    flowObjects.add(f);
                                }
                            }
                            // The walk ends when an object reports no parent.
                            obj = obj.getParentObject();
                        }
                        // flowObjects was built from the leaf upward, with each class followed by
                        // its filters. Reading it backward prints the top first. For example,
                        // queue Q, class C and filter F on C give the list [C, F, Q], which prints
                        // as Q, F, C.
                        for (int i = flowObjects.size() - 1; i >= 0; i--) {
                            result.add(flowObjects.get(i).getTcCommandLine());
                        }
                    } else {
                        result.add(element.getTcCommandLine());
                    }
                    // The blank line separates one element's group from the next.
                    result.add("");
                }
            }
        }
        return result;
    }
    
    /**
     * Fills the three passed maps and returns the qdiscs keyed by "intf handle". Classes are
     * extracted only for interfaces that have a kept qdisc, and filters only under those qdiscs.
     * Because extractQueues adds a queue's interface each time it stores the queue, every stored
     * queue is visited by the nested loop.
     */
    public HashMap<String, TCQueue> parseTCData(HashMap<String, ArrayList<TCObject>> parentChildsMap, HashSet<String> interfaces, HashMap<String, HashMap<String, TCClass>> classesMap, HashMap<String, TCFilter> filtersMap) throws Exception {
        TCParser paraser = new TCParser();
        // The shared giveHandle flag stays false while the parser builds objects. The finally
        // block sets it back to true even when a step throws.
        TCQueueHandleUtil.giveHandle.set(false);
        try {
            HashMap<String, TCQueue> queuesMap = paraser.extractQueues(parentChildsMap, interfaces);
            for (String intfName : interfaces) {
                // Each interface gets its own class map keyed by handle alone, since class handles
                // repeat across interfaces.
                classesMap.put(intfName, paraser.extractClasses(parentChildsMap, intfName, queuesMap));
            }
            for (String intfName : interfaces) {
                for (TCQueue queue : queuesMap.values()) {
                    if (queue.getIntfName().equals(intfName)) {
                        // Filters are parsed after every class exists, so their flowid lookups can
                        // find the target class.
                        paraser.extractFilters(intfName, queue, classesMap.get(intfName), filtersMap);
                    }
                }
            }
            return queuesMap;
        } finally {
            TCQueueHandleUtil.giveHandle.set(true);
        }
    }

    /**
     * This is an inner class, not a static one, so its methods call executeTc through the
     * enclosing scanner.
     */
    class TCParser {
        /**
         * Parses the filter listing of one qdisc. After "filter" it skips the protocol value,
         * keeps the pref value and stops at the "route" or "u32" type word. A line of any other
         * type runs out of tokens with the filter still null, so nothing is stored for it. If
         * parsing fails, the merged line is printed to standard output and the exception is
         * rethrown. The outer while loop stops at the first token left over that is not "filter".
         */
        private void extractFilters(String intfName, TCQueue queue, HashMap<String, TCClass> classesMap, HashMap<String, TCFilter> filtersMap) throws Exception, NumberFormatException, TCException, InvalidIPFormatException {
            String queueHandle = queue.getHandleAsString();
            // u32 handles are per qdisc, so ht and link lookups go to this qdisc's filters.
            HashMap<String, TCFilter> queueFilters = new HashMap<String, TCFilter>();
            // Builds tc's short form of a filter listing, with this interface and this qdisc's
            // handle string as its arguments.
            ArrayList<String> result = executeTc(String.format("f s dev %1$s parent %2$s", intfName, queueHandle), 1000);
            result = mergeLines("filter", result);
            // Appends to the log that extractQueues started fresh for this scan.
            saveResultToFile(result, true, "/tmp/tc.log");
            for (String filterLine : result) {
                if (!filterLine.startsWith("filter")) {
                    continue;
                }
                StringTokenizer tokenizer = new StringTokenizer(filterLine, SPACE);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (!token.equals("filter")) {
                        break;
                    }
                    TCFilter filter = null;
                    String pref = null;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.equals("protocol")) {
                            tokenizer.nextToken();
                            continue;
                        } else if (token.equals("pref")) {
                            // pref is parsed as a decimal int below. A line with no pref value
                            // makes Integer.parseInt fail, which reaches the catch block.
                            pref = tokenizer.nextToken();
                            continue;
                        } else if (token.equals("route") || token.equals("u32")) {
                            break;
                        }
                    }
                    try {
                        if (token.equals("route")) {
                            filter = parseRouteFilter(tokenizer, queue, classesMap, Integer.parseInt(pref));
                        }
                        if (token.equals("u32")) {
                            // queueFilters holds the filters already stored from earlier lines of
                            // this qdisc, so the parser can resolve ht and link references against
                            // them.
                            filter = parseU32Filter(tokenizer, queue, classesMap, Integer.parseInt(pref), queueFilters);
                        }
                    } catch (Exception ex) {
                        System.out.println(filterLine);
                        throw ex;
                    }
                    if (filter != null) {
                        filter.setTcCommandLine(filterLine);
                        // Filters without a handle are not stored. The handle string is the key
                        // that later ht and link lookups use. A later line with the same handle
                        // on this qdisc replaces the earlier one.
                        if (filter.getHandleAsString() != null) {
                            queueFilters.put(filter.getHandleAsString(), filter);
                            // Global key is "intf qdisc-handle filter-handle". It is unique across
                            // interfaces and qdiscs, and scanTC iterates these values.
                            filtersMap.put(intfName + SPACE + queueHandle + SPACE + filter.getHandleAsString(), filter);
                        }
                    }
                }
            }
        }

        /**
         * Reads the tokens after "u32" to the end of the line. A "divisor N" line with N other
         * than 1 returns a new TCDivisor. Other lines become one of three things: an element in
         * the bucket of an earlier divisor named by ht, that divisor's own hash table when a link
         * names it, or a plain TCU32Filter. It returns null for divisor-1 tables and for lines
         * without fh. References resolve only to tables whose lines came earlier in this qdisc's
         * listing.
         */
        private TCFilter parseU32Filter(StringTokenizer tokenizer, TCQueue queue, HashMap<String, TCClass> classesMap, int pref, HashMap<String, TCFilter> filterMap) throws TCException, InvalidIPFormatException, IOException {
            String filterHandle = null;
            String flowId = null;
            String bucketIndex = null;
            String hashMask = null;
            String maskAt = null;
            String hashTableId = null;
            String linkTableId = null;
            String police = null;
            ArrayList<String> actions = new ArrayList<String>();
            ArrayList<TCU32Match> matches = new ArrayList<TCU32Match>();
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.equals("fh")) {
                    filterHandle = tokenizer.nextToken();
                    continue;
                }
                // When "ht" is followed by "divisor", the token is left as "divisor" and falls
                // through to the divisor branch below. Otherwise the value is the id of the table
                // this line belongs to.
                if (token.equals("ht")) {
                    token = tokenizer.nextToken();
                    if (!token.equals("divisor")) {
                        hashTableId = token;
                        continue;
                    }
                }
                if (token.equals("divisor")) {
                    String divisorSize = tokenizer.nextToken();
                    if (divisorSize.equals("1")) {
                        return null;
                    }
                    int size = Integer.parseInt(divisorSize);
                    TCDivisor divisor = new TCDivisor(queue, pref, size);
                    // The fh value drops its last character and is read as hex, so "800:" gives
                    // 0x800, which is 2048.
                    filterHandle = filterHandle.substring(0, filterHandle.length()-1);
                    divisor.setHandle(Integer.parseInt(filterHandle, 16));
                    return divisor;
                }
                if (token.equals("order")) {
                    tokenizer.nextToken();
                    continue;
                }
                // "key" is only a label word, so it is skipped without taking a value.
                if (token.equals("key")) {
                    continue;
                }
                if (token.equals("bkt")) {
                    bucketIndex = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("flowid")) {
                    flowId = tokenizer.nextToken();
                    continue;
                }
                // Each match is "value/mask at offset". Both halves get a "0x" prefix and the
                // offset is read as decimal. The loop repeats while the next token is "match". It
                // leaves the first token that is not a match in token, so the checks below (link,
                // hash, police, action) still see it.
                if (token.equals("match")) {
                    while (tokenizer.hasMoreTokens() && token.equals("match")) {
                        String matchValue = tokenizer.nextToken();
                        String matchIndex = null;
                        token = tokenizer.nextToken();
                        if (token.equals("at")) {
                            matchIndex = tokenizer.nextToken();
                        }
                        // Parsing "0a000000/ff000000" yields value 0x0a000000 and mask 0xff000000.
                        String[] matchKeys = matchValue.split("/");
                        TCU32Match match = new TCU32Match("u32", new StringBuilder("0x").append(matchKeys[0]).toString(), new StringBuilder("0x").append(matchKeys[1]).toString(), Integer.parseInt(matchIndex));
                        matches.add(match);
                        if (tokenizer.hasMoreTokens()) {
                            token = tokenizer.nextToken();
                        }
                    }
                    if (!tokenizer.hasMoreTokens()) {
                        continue;
                    }
                }
                if (token.equals("link")) {
                    linkTableId = tokenizer.nextToken();
                    continue;
                }
                // Reads "hash mask M at P". The two nextElement calls skip the words "mask" and
                // "at". Without a continue, the remaining checks compare against "hash" and do not
                // match.
                if (token.equals("hash")) {
                    tokenizer.nextElement();
                    hashMask = tokenizer.nextToken();
                    tokenizer.nextElement();
                    maskAt = tokenizer.nextToken();
                }
                // Skips the token after "police", then joins each key to its value with no space
                // until the "overhead" pair. For example, "rate 1mbit burst 10k overhead 0b"
                // becomes "rate1mbit burst10k overhead0b".
                if (token.equals("police")) {
                    tokenizer.nextToken();
                    StringBuilder policeBuilder = new StringBuilder();
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.equals("overhead")) {
                            policeBuilder.append(SPACE).append(token).append(tokenizer.nextToken());
                            break;
                        } else {
                            policeBuilder.append(SPACE).append(token).append(tokenizer.nextToken());
                        }
                    }
                    police = policeBuilder.toString().trim();
                }
                // Reads the rest of the line. "order" records the current action's order, such as
                // "1:". After "gact", one token is skipped and the next is the verdict. That
                // verdict is recorded as "gacct <verdict>" unless it is a reclassify at order
                // "1:".
                if (token.equals("action")) {
                    String actionOrder = null;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.equals("order")) {
                            actionOrder = tokenizer.nextToken();
                            continue;
                        }
                        if (token.equals("gact")) {
                            tokenizer.nextElement();
                            token = tokenizer.nextToken();
                            if (!token.equals("reclassify") || !actionOrder.equals("1:")) {
                                StringBuilder action = new StringBuilder();
                                action.append("gacct").append(SPACE).append(token);
                                actions.add(action.toString());
                            }
                        } if (token.equals("mirred")) {
                            StringBuilder mirred = new StringBuilder();
                            while (tokenizer.hasMoreTokens()) {
                                token = tokenizer.nextToken();
                                token = token.toLowerCase();
                                if (token.startsWith("(")) {
                                    token = token.substring(1);
                                }
                                if (token.equals("to")) {
                                    continue;
                                }
                                if (token.endsWith(")")) {
                                    token = token.substring(0, token.length()-1);
                                    mirred.append(SPACE).append(token);
                                    break;
                                } else {
                                    mirred.append(SPACE).append(token);
                                }
                            }
                            actions.add(mirred.toString().trim());
                        }
                    }
                }
            }
            // A line without fh gives no filter, and extractFilters stores nothing for it.
            if (filterHandle == null) {
                return null;
            }
            // "800" becomes "800:", so both spellings of a table id look up one key.
            if (hashTableId != null && !hashTableId.endsWith(":")) {
                hashTableId = new StringBuilder(hashTableId).append(":").toString();
            }
            // A flowid of "???" or of a class that was not built leaves the filter without a flow
            // class.
            TCClass flowClass = flowId == null || flowId.equals("???") ? null : classesMap.get(flowId);
            TCFilter parent = null;
            if (hashTableId != null) {
                parent = filterMap.get(hashTableId);
            }
            TCU32Filter u32Filter = null;
            if (parent != null) {
                if (parent instanceof TCDivisor) {
                    TCDivisor divisor = (TCDivisor) parent;
                    TCHashTableElement hashElement = new TCHashTableElement(divisor.getHashTable(), flowClass);
                    // The bucket index is hex, so "bkt 1f" puts the element at index 31.
                    hashElement.setTableIndex(Integer.parseInt(bucketIndex, 16));
                    u32Filter = hashElement;
                    divisor.getHashTable().addHashElement(hashElement);
                } else {
                    // An ht that names a stored filter that is not a divisor gives a plain filter,
                    // and the element's bucket is not used.
                    u32Filter = new TCU32Filter(queue, flowClass, pref);
                }
            } else if (linkTableId != null && filterMap.get(linkTableId) != null) {
                // A link to a table that is not kept, such as a divisor-1 one, makes a plain
                // filter below.
                parent = filterMap.get(linkTableId);
                // A link target found here must be a divisor, because the cast has no check.
                TCDivisor divisor = (TCDivisor) parent;
                // A link without a hash clause keeps the table's own mask and position.
                if (hashMask != null) {
                    divisor.getHashTable().setHashKeyMask(hashMask);
                    divisor.getHashTable().setHashPosition(Integer.parseInt(maskAt));
                }
                // The link line returns the divisor's hash table itself. Its matches, tc line and
                // actions are set on that table, and extractFilters also stores the table under
                // the link line's handle.
                u32Filter = divisor.getHashTable();
            } else {
                u32Filter = new TCU32Filter(queue, flowClass, pref);
            }
            // Offsets 12 and 16 of the IP header hold the source and destination address
            for (TCU32Match match : matches) {
                // Matches at any other offset are kept as generic match values.
                switch (match.getAt()) {
                    case 12: 
                        IPNetwork network = calcualteNetwork(match);
                        u32Filter.setSourceIp(new StringBuilder(IPUtils.ipLongToString(network.getBegin())).append("/").append(network.getMaskBits()).toString());
                        // Only a link line records its network on the divisor it links to. A hash
                        // element's parent is also a divisor but has no linkTableId, so it records
                        // nothing.
                        if (linkTableId != null && parent instanceof TCDivisor) {
                            TCDivisor divisor = (TCDivisor) parent;
                            divisor.setNetwork(network);
                        }
                    break;
                    case 16:
                        network = calcualteNetwork(match);
                        u32Filter.setDestIp(new StringBuilder(IPUtils.ipLongToString(network.getBegin())).append("/").append(network.getMaskBits()).toString());
                        if (linkTableId != null && parent instanceof TCDivisor) {
                            TCDivisor divisor = (TCDivisor) parent;
                            divisor.setNetwork(network);
                        }
                    break;
                    default: u32Filter.addMatchValue(match);
                }
            }
            // The police string is added even when null, so every returned filter gets one policy
            // entry.
            u32Filter.getPolicies().add(police);
            u32Filter.getActions().addAll(actions);
            return u32Filter;
        }
        
        public IPNetwork calcualteNetwork(TCU32Match match) throws InvalidIPFormatException {
            String ip = match.getValue();
            if (ip.startsWith("0x")) {
                ip = ip.substring(2);
            }
            String mask = match.getMask();
            if (mask.startsWith("0x")) {
                mask = mask.substring(2);
            }
            ip = IPUtils.ipLongToString(Long.parseLong(ip, 16));
            mask = IPUtils.ipLongToString(Long.parseLong(mask, 16));
            return new IPNetwork(new StringBuilder(ip).append("/").append(mask).toString());
        }

        /**
         * Reads flowid, the "to" realm and the "from" realm, and returns null when all three are
         * missing. Realms are read as decimal. A flowid with no matching class gives a filter
         * whose class is null.
         */
        private TCFilter parseRouteFilter(StringTokenizer tokenizer, TCQueue queue, HashMap<String, TCClass> classesMap, int pref) {
            String flowId = null;
            String to = null;
            String from = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.equals("flowid")) {
                    flowId = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("to")) {
                    to = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("from")) {
                    from = tokenizer.nextToken();
                    continue;
                }
            }
            if (flowId == null && from == null && to == null) {
                return null;
            }
            Integer fromRealm = from == null ? null : Integer.parseInt(from);
            Integer toRealm = to == null ? null :  Integer.parseInt(to);
            return new TCRouteFilter(queue, classesMap.get(flowId), fromRealm, toRealm, pref);
        }

        /**
         * Builds the classes of one interface in repeated passes. A class is built only once its
         * parent qdisc or class is known, so a child seen before its parent waits for a later
         * pass. The HashSet drops duplicate lines and does not keep their order. A cbq line
         * containing "root" anywhere is dropped, while an hfsc line is dropped only when it ends
         * with "root". The loop ends when every line is resolved or a pass resolves none.
         */
        private HashMap<String, TCClass> extractClasses(HashMap<String, ArrayList<TCObject>> parentChildsMap, String intfName, HashMap<String, TCQueue> queusMap) throws Exception {
            HashMap<String, TCClass> classesMap = new HashMap<String, TCClass>();
            ArrayList<String> result = executeTc(String.format("c s dev %1$s", intfName), 1000);
            HashSet<String> classLines = new HashSet<String>(mergeLines("class", result));
            saveResultToFile(classLines, true, "/tmp/tc.log");
            // Handles are per interface, so the class parsers see this interface's qdiscs and the
            // qdiscs under its classes, by handle.
            HashMap<String, TCQueue> intfQueues = ofInterface(queusMap, intfName);
            HashMap<String, ArrayList<TCObject>> intfChilds = ofInterface(parentChildsMap, intfName);
            // Repeat until every class line is resolved, since a class can only be built once its parent is known
            while (!classLines.isEmpty()) {
                // Counts the lines before the pass, so a pass that resolves nothing can be
                // detected.
                int unresolved = classLines.size();
                // Iterates over a copy, because resolved lines are removed from classLines during
                // the pass.
                for (String classLine : new ArrayList<String>(classLines)) {
                    if (!classLine.startsWith("class")) {
                        continue;
                    }
                    try {
                        StringTokenizer tokenizer = new StringTokenizer(classLine, SPACE);
                        while (tokenizer.hasMoreTokens()) {
                            String token = tokenizer.nextToken();
                            if (!token.equals("class")) {
                                break;
                            }
                            TCClass classObj = null;
                            token = tokenizer.nextToken();
                            if (token.equals("cbq")) {
                                if (classLine.contains("root")) {
                                    classLines.remove(classLine);
                                    break;
                                }
                                classObj = parseCbqClass(tokenizer, intfChilds, intfQueues, classesMap);
                            }
                            if (token.equals("hfsc")) {
                                if (classLine.endsWith("root")) {
                                    classLines.remove(classLine);
                                    break;
                                }
                                classObj = parseHfscClass(tokenizer, intfChilds, intfQueues, classesMap);
                            }
                            // A null class means the line used up its tokens, so the loop ends and
                            // the line waits for the next pass.
                            if (classObj == null) {
                                continue;
                            }
                            classLines.remove(classLine);
                            classObj.setTcCommandLine(classLine);
                            // Class handles are keyed by their handle string, so later lines can
                            // name them as parents.
                            classesMap.put(classObj.getHandleAsString(), classObj);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
                // Lines that a whole pass left as they were, of another kind or with a parent that
                // is not there, are left out.
                if (classLines.size() == unresolved) {
                    break;
                }
            }
            return classesMap;
        }

        /**
         * The first token is the class handle. After it come parent and the sc, ul, rt and ls
         * curves. A parent ending in ":" is a qdisc and any other parent is a class, both looked
         * up by handle on this interface. When sc is present the descriptor uses sc and ul,
         * otherwise it uses rt, ls and ul. Qdiscs whose parent was this class are attached as
         * children. It returns null when the parent is missing, unknown or the minor is not
         * numeric.
         */
        private TCClass parseHfscClass(StringTokenizer tokenizer, HashMap<String, ArrayList<TCObject>> parentChildsMap, HashMap<String, TCQueue> queuesMap, HashMap<String, TCClass> classesMap) {
            String handle = null;
            String parentHandle = null;
            HFSCServiceCurve rt = null;
            HFSCServiceCurve ul = null;
            HFSCServiceCurve sc = null;
            HFSCServiceCurve ls = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (handle == null) {
                    handle = token;
                    continue;
                }
                if (token.equals("root")) {
                    continue;
                }
                if (token.equals("parent")) {
                    parentHandle = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("sc")) {
                    sc = parseServiceCurve(tokenizer, token);
                    continue;
                }
                if (token.equals("ul")) {
                    ul = parseServiceCurve(tokenizer, token);
                    continue;
                }
                if (token.equals("rt")) {
                    rt = parseServiceCurve(tokenizer, token);
                    continue;
                }
                if (token.equals("ls")) {
                    ls = parseServiceCurve(tokenizer, token);
                }
            }
            if (parentHandle == null) {
                return null;
            }
            TCObject parentObject = null;
            if (parentHandle.endsWith(":")) {
                parentObject = queuesMap.get(parentHandle);
            } else {
                parentObject = classesMap.get(parentHandle);
            }
            if (parentObject == null) {
                return null;
            }
            // The class minor is the part after ':' read as decimal, so "1:10" gives 10: the
            // gateway writes its class ids in decimal digits, and tc prints them back as they were.
            // A minor with a hex letter is no class of the gateway's and is left out.
            String minor = handle.substring(handle.indexOf(":") + 1);
            if (!minor.matches("\\d+")) {
                return null;
            }
            TCHFSCClass result = new TCHFSCClass(parentObject, null);
            result.setHandle(Integer.parseInt(minor));
            HFSCClassDescriptor hfscClassDesc = null;
            if (sc != null) {
                hfscClassDesc = new HFSCClassDescriptor(sc, ul);
            } else {
                hfscClassDesc = new HFSCClassDescriptor(rt, ls, ul);
            }
            result.setHfscParams(hfscClassDesc);
            // This map is the per-interface one, keyed by handle alone, so "1:10" finds the qdiscs
            // that extractQueues recorded under "intf 1:10".
            ArrayList<TCObject> childObjects = parentChildsMap.get(handle);
            if (childObjects != null) {
                for (TCObject tcObject : childObjects) {
                    result.addChild(tcObject);
                }
                return result;
            }
            return result;
        }

        /**
         * Reads m1 into umax, d into dmax and m2 into rate, and stops right after m2. For example,
         * "m1 0bit d 0us m2 1mbit" gives umax 0bit, dmax 0us and rate 1mbit. If m2 is missing, it
         * consumes the rest of the line. The token argument is overwritten before it is read.
         */
        public HFSCServiceCurve parseServiceCurve(StringTokenizer tokenizer, String token) {
            HFSCServiceCurve sc = new HFSCServiceCurve();
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                if (token.equals("m1")) {
                    token = tokenizer.nextToken();
                    sc.setUmax(token);
                }
                if (token.equals("d")) {
                    token = tokenizer.nextToken();
                    sc.setDmax(token);
                }
                if (token.equals("m2")) {
                    token = tokenizer.nextToken();
                    sc.setRate(token);
                    break;
                }
            }
            return sc;
        }

        /**
         * Reads the handle, parent, leaf, rate, prio and flags of a cbq class. The rate is passed
         * as both rate arguments of CBQFlowProperties. A prio of "no-transmit" leaves the priority
         * unset. The token after one that starts with "(" is taken as the flags and checked for
         * "bounded" and "isolated". Child qdiscs are attached only when the line names a leaf.
         */
        private TCClass parseCbqClass(StringTokenizer tokenizer, HashMap<String, ArrayList<TCObject>> parentChildsMap, HashMap<String, TCQueue> queuesMap, HashMap<String, TCClass> classesMap) {
            String handle = null;
            String parentHandle = null;
            String rate = null;
            String childQueue = null;
            String prio = null;
            String classFlags = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (handle == null) {
                    handle = token;
                    continue;
                }
                if (token.equals("root")) {
                    continue;
                }
                if (token.equals("parent")) {
                    parentHandle = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("leaf")) {
                    childQueue = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("rate")) {
                    rate = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("prio")) {
                    prio = tokenizer.nextToken();
                    continue;
                }
                if (token.startsWith("(")) {
                    classFlags = tokenizer.nextToken();
                }
            }
            if (parentHandle == null) {
                return null;
            }
            TCObject parentObject = null;
            if (parentHandle.endsWith(":")) {
                parentObject = queuesMap.get(parentHandle);
            } else {
                parentObject = classesMap.get(parentHandle);
            }
            // As in the hfsc case, a class whose parent is not built yet waits for the next pass.
            if (parentObject == null) {
                return null;
            }
            String minor = handle.substring(handle.indexOf(":") + 1);
            // As in the hfsc case, only a decimal minor is kept, so "1:a" is left out.
            if (!minor.matches("\\d+")) {
                return null;
            }
            TCCBQClass result = new TCCBQClass(parentObject, null);
            result.setHandle(Integer.parseInt(minor));
            CBQFlowProperties cbqFlowProp = new CBQFlowProperties(rate, rate, null);
            if (prio != null && !prio.equals("no-transmit")) {
                cbqFlowProp.setPrio(Integer.parseInt(prio));
            }
            if (classFlags != null) {
                if (classFlags.contains("bounded")) {
                    cbqFlowProp.setBounded(true);
                }
                if (classFlags.contains("isolated")) {
                    cbqFlowProp.setIsolated(true);
                }
            }
            result.setCbqFlowProperties(cbqFlowProp);
            if (childQueue != null) {
                ArrayList<TCObject> childObjects = parentChildsMap.get(handle);
                if (childObjects != null) {
                    for (TCObject tcObject : childObjects) {
                        result.addChild(tcObject);
                    }
                    return result;
                }
            }
            return result;
        }

        /**
         * Parses tc's qdisc listing for every interface. Only cbq, hfsc and ingress qdiscs are
         * kept, and other kinds are skipped. Each kept qdisc adds its interface to interfaces. If
         * it has a parent, it is also recorded in parentChildsMap under "dev parent".
         */
        private HashMap<String, TCQueue> extractQueues(HashMap<String, ArrayList<TCObject>> parentChildsMap, HashSet<String> interfaces) throws IOException {
            HashMap<String, TCQueue> queuesMap = new HashMap<String, TCQueue>();
            ArrayList<String> result = executeTc("q s", 1000);
            // Writing with append set to false starts the log fresh on each scan. The raw lines
            // are written here before merging, while the class and filter listings are appended
            // after merging.
            saveResultToFile(result, false, "/tmp/tc.log");
            result = mergeLines("qdisc", result);
            for (String qdisc : result) {
                if (!qdisc.startsWith("qdisc")) {
                    continue;
                }
                StringTokenizer tokenizer = new StringTokenizer(qdisc, SPACE);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (!token.equals("qdisc")) {
                        break;
                    }
                    token = tokenizer.nextToken();
                    TCQueue queue = null;
                    if (token.equals("cbq")) {
                        queue = parseCbqQueue(tokenizer, parentChildsMap);
                    }
                    if (token.equals("hfsc")) {
                        queue = parseHfscQueue(tokenizer, parentChildsMap);
                    }
                    if (token.equals("ingress")) {
                        queue = parseIngressQueue(tokenizer, parentChildsMap);
                    }
                    if (queue == null) {
                        continue;
                    }
                    queue.setTcCommandLine(qdisc);
                    interfaces.add(queue.getIntfName());
                    // Keyed by interface and handle, as each interface has its own handles
                    queuesMap.put(queue.getIntfName() + SPACE + queue.getHandleAsString(), queue);
                }
            }
            return queuesMap;
        }

        /**
         * Writes each line followed by the platform line separator. The finally blocks flush and
         * close the writer and then the stream, even when a write fails.
         */
        private void saveResultToFile(Collection<String> result, boolean append, String fileName) throws IOException {
            FileOutputStream fos = new FileOutputStream(fileName, append);
            try {
                OutputStreamWriter w = new OutputStreamWriter(fos);
                try {
                    for (String line : result) {
                        w.write(line);
                        w.write(System.getProperty("line.separator"));
                    }
                } finally {
                    w.flush();
                    w.close();
                }
            } finally {
                fos.close();
            }
        }

        // Joins continuation lines of tc output into one lower-cased line per entry starting with lineType
        private ArrayList<String> mergeLines(String lineType, ArrayList<String> source) {
            // Lines that do not start with lineType join the current entry. Text before the first
            // lineType line becomes an entry of its own, which callers skip because it does not
            // start with the keyword. Lower-casing makes the keyword checks in the parsers
            // case-insensitive.
            ArrayList<String> result = new ArrayList<String>();
            StringBuilder mergedLine = new StringBuilder();
            for (String line : source) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith(lineType)) {
                    // A new entry starts here, so the entry gathered so far is emitted unless it
                    // is empty.
                    String txt = mergedLine.toString().trim().toLowerCase();
                    if (txt.length() > 0) {
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.log(Level.FINER, txt);
                        }
                        result.add(txt);
                    }
                    mergedLine = new StringBuilder();
                    mergedLine.append(line).append(SPACE);
                    continue;
                }
                mergedLine.append(line).append(SPACE);
            }
            // Emits the last entry, which no later header line would flush.
            String txt = mergedLine.toString().trim().toLowerCase();
            if (txt.length() > 0) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, txt);
                }
                result.add(txt);
            }
            return result;
        }

        /**
         * The first token is the handle, which drops its trailing ":" and is read as hex, so
         * "ffff:" gives 65535. The dev and parent values are recorded, and the qdisc is registered
         * as a child of "dev parent" when a parent is given.
         */
        private TCIngressQueue parseIngressQueue(StringTokenizer tokenizer, HashMap<String, ArrayList<TCObject>> parentChildMap) {
            String handle = null;
            String dev = null;
            String parentHandle = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (handle == null) {
                    handle = token;
                    continue;
                }
                if (token.equals("dev")) {
                    dev = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("parent")) {
                    parentHandle = tokenizer.nextToken();
                    continue;
                }
                if (token.startsWith("-")) {
                    
                }
            }
            TCIngressQueue result = new TCIngressQueue(dev);
            handle = handle.substring(0, handle.length()-1);
            result.setHandle(Integer.parseInt(handle, 16));
            if (parentHandle != null) {
                putChildObject(parentChildMap, dev + SPACE + parentHandle, result);
            }
            return result;
        }

        /**
         * As for ingress, the handle is hex without its colon, so "1:" gives 1. "root" carries no
         * value and is skipped.
         */
        private TCHFSCQueue parseHfscQueue(StringTokenizer tokenizer, HashMap<String, ArrayList<TCObject>> parentChildMap) {
            String handle = null;
            String dev = null;
            String parentHandle = null;
            String defaultHandle = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (handle == null) {
                    handle = token;
                    continue;
                }
                if (token.equals("dev")) {
                    dev = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("root")) {
                    continue;
                }
                if (token.equals("parent")) {
                    parentHandle = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("default")) {
                    defaultHandle = tokenizer.nextToken();
                    continue;
                }
            }
            TCHFSCQueue result = new TCHFSCQueue(dev, null);
            handle = handle.substring(0, handle.length()-1);
            result.setHandle(Integer.parseInt(handle, 16));
            // The default class handle is hex, so "default 10" gives 16. tc prints no default when
            // the qdisc has none.
            if (defaultHandle != null) {
                result.getDefaultClass().setHandle(Integer.parseInt(defaultHandle, 16));
            }
            if (parentHandle != null) {
                putChildObject(parentChildMap, dev + SPACE + parentHandle, result);
            }
            return result;
        }

        /**
         * Keeps the handle, device, parent and rate. The refcnt and prio values are skipped so
         * they are not read as keywords. The handle is read as hex after its trailing ":" is
         * removed.
         */
        private TCCBQQueue parseCbqQueue(StringTokenizer tokenizer, HashMap<String, ArrayList<TCObject>> parentChildMap) {
            String handle = null;
            String dev = null;
            String parentHandle = null;
            String rate = null;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (handle == null) {
                    handle = token;
                    continue;
                }
                if (token.equals("dev")) {
                    dev = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("root")) {
                    continue;
                }
                if (token.equals("parent")) {
                    parentHandle = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("refcnt")) {
                    tokenizer.nextToken();
                    continue;
                }
                if (token.equals("rate")) {
                    rate = tokenizer.nextToken();
                    continue;
                }
                if (token.equals("prio")) {
                    tokenizer.nextToken();
                    continue;
                }
                if (token.startsWith("(")) {
                    
                }
            }
            TCCBQQueue result = new TCCBQQueue(dev, rate);
            handle = handle.substring(0, handle.length()-1);
            result.setHandle(Integer.parseInt(handle, 16));
            if (parentHandle != null) {
                putChildObject(parentChildMap, dev + SPACE + parentHandle, result);
            }
            return result;
        }

        /**
         * The entries of a map keyed by interface and handle that belong to one interface, keyed by
         * handle alone.
         */
        private <V> HashMap<String, V> ofInterface(HashMap<String, V> map, String intfName) {
            // The separator is part of the prefix, so interface "eth1" does not pick up keys of
            // "eth10".
            String intfPrefix = intfName + SPACE;
            HashMap<String, V> result = new HashMap<String, V>();
            for (String key : map.keySet()) {
                if (key.startsWith(intfPrefix)) {
                    result.put(key.substring(intfPrefix.length()), map.get(key));
                }
            }
            return result;
        }

        /**
         * Gets or creates the child list for the key and appends the object. The loop runs at most
         * twice: once to create the list and once to fetch it. For example, two qdiscs under "intf
         * 1:10" end up in one list.
         */
        private void putChildObject(HashMap<String, ArrayList<TCObject>> parentChildMap, String parentHandle, TCObject result) {
            ArrayList<TCObject> childs = null;
            while (childs == null) {
                childs = parentChildMap.get(parentHandle);
                if (childs == null) {
                    parentChildMap.put(parentHandle, new ArrayList<TCObject>());    
                } else {
                    break;
                }
            }
            childs.add(result);
        }
    }
}
