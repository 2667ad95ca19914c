/*
 * Maintains a policy routing table through the ip command, tagging routes with realms so that
 * separate callers can add and remove their own. Injecting the LinuxRuntime reads the main table
 * to record the default route and link-scope routes. initialize then makes sure the configured
 * table has an rt_tables entry and a "from all" rule, and does the same check for any extra
 * tables. addRoutes and removeRoutes compare requests with a cached copy of the table, send
 * changes through one ip batch and reload the cache afterwards. The runtime must be injected
 * before initialize or any route method runs, since all of them call it.
 */
package com.braritro.powerpro.gateway.iproute;

import com.braritro.framework.util.client.StringUtil;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.lan.mserver.FlowNetwork;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class IPRoute
{

    private static final Logger LOGGER = Logger.getLogger(IPRoute.class.getName());

    /**
     * Drives the class by hand with table number 101: it ensures the table and rule, adds sample
     * networks under realms 10, 15 and 20, removes one realm-10 network and adds the realm-10 map
     * again.
     */
    public static void main(String[] args)
    {
        try
        {
            IPRoute iproute = new IPRoute();

            String tableName = iproute.checkRoutingTable(101);
            if (tableName == null)
            {
                iproute.appendRouteTable(101, DEFAULT_TABLE_NAME);
                tableName = DEFAULT_TABLE_NAME;
            }

            if (!iproute.checkRoutingRule(tableName))
            {
                iproute.createRoutingRule(tableName);
            }

            iproute.listTableRoutes(tableName);

            HashMap<FlowNetwork, String> networksMap1 = new HashMap<>();

            iproute.setTableName(tableName);

            networksMap1.put(new FlowNetwork("192.168.1.0", 24), "192.168.1.254");
            networksMap1.put(new FlowNetwork("192.168.0.0", 24), "192.168.1.254");
            networksMap1.put(new FlowNetwork("192.168.249.0", 24), "192.168.1.10");
            networksMap1.put(new FlowNetwork("192.168.250.0", 24), "192.168.1.10");
            networksMap1.put(new FlowNetwork("192.168.251.0", 24), "192.168.1.254");
            networksMap1.put(new FlowNetwork("192.168.252.0", 24), "192.168.1.254");
            networksMap1.put(new FlowNetwork("192.168.253.0", 24), "192.168.1.254");

            iproute.addRoutes(networksMap1, 10);

            HashMap<FlowNetwork, String> networks = new HashMap<>();
            networks.put(new FlowNetwork("203.0.113.224", 28), "192.168.1.254");

            iproute.addRoutes(networks, 15);

            networks.clear();
            // The null key asks for the default route.
            networks.put(null, "192.168.1.254");

            iproute.addRoutes(networks, 20);

            ArrayList<FlowNetwork> netowkrsList= new ArrayList<>();
            netowkrsList.add(new FlowNetwork("192.168.249.0", 24));

            iproute.removeRoutes(netowkrsList, 10);

            // Re-adding the map changes only the removed network; the others match the cache with
            // realm 10 and are skipped.
            iproute.addRoutes(networksMap1, 10);


        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * With -b - ip reads batch commands from standard input; the same string keys the runtime's
     * batch calls.
     */
    private static final String IP_BATCH = "ip -b -";

    /**
     * States of the route-line parser: which field the next token fills, or SKIP when it fills
     * none.
     */
    enum RouteLineTokens
    {
        SKIP,
        NETWORK,
        GATEWAY,
        DEVICE,
        SCOPE,
        REALM
    }
    private String tableName;
    /**
     * Parsed copy of this table keyed by network, with the null key for the default route; loaded
     * on first use and reloaded after each batch.
     */
    private HashMap<FlowNetwork, IPRouteItem> lastCurrentRoutes;
    private ServerProperties properties;
    private LinuxRuntime runtime;
    /**
     * Default route of the main table, or null if it has none; its gateway serves networks
     * requested without one.
     */
    private IPRouteItem defaultRoute;
    /**
     * Link-scope routes of the main table; requested networks found here are added by device
     * instead of through a gateway.
     */
    private HashMap<FlowNetwork, IPRouteItem> localRoutes = new HashMap<>();
    private static final String RT_TABLES_FILE = "/etc/iproute2/rt_tables";
    private static final String DEFAULT_TABLE_NAME = "powerpro";

    /**
     * Both maps are filled together from rt_tables and are read again only while they are empty.
     */
    private HashMap<Integer, String> numberToNameMap = new HashMap<>();
    private HashMap<String, Integer> nameToNumberMap = new HashMap<>();

    public IPRoute() throws IOException
    {
    }

    /**
     * Makes the table hold each requested network, with a null key meaning the default route,
     * tagged with the given realm. A cached route with the same realm is left alone, and one with
     * another realm is deleted and re-added. Example: cached N/24 in realm 10, called with realm
     * 15 and gateway G, sends "r d N/24 table T" then "r a N/24 via G table T realms 15". A
     * network with no usable gateway is skipped, so if it was deleted for a realm change it stays
     * removed.
     */
    public void addRoutes(HashMap<FlowNetwork, String> networks, int realm) throws IOException, BatchException
    {
        if (lastCurrentRoutes == null)
        {
            lastCurrentRoutes = listTableRoutes(this.tableName);
        }

        startIpBatch();

        try
        {
            for (FlowNetwork network : networks.keySet())
            {
                if (lastCurrentRoutes.containsKey(network))
                {
                    IPRouteItem item = lastCurrentRoutes.get(network);

                    if (item.getRealm() == realm)
                    {
                        continue;
                    }
                    else
                    {
                        lastCurrentRoutes.remove(network);
                        if (network != null)
                        {
                            runIpBatchCommand(String.format(" r d %1$s/%2$d table %3$s", network.getNetworkAddress(), network.getMaskBits(), this.tableName));
                        }
                        else
                        {
                            runIpBatchCommand(String.format(" r d default table %1$s", this.tableName));
                        }
                    }
                }

                // localRoutes never holds the null key, so the default route always takes the
                // gateway branch.
                if (this.localRoutes.containsKey(network))
                {
                    IPRouteItem localRoute = this.localRoutes.get(network);
                    // Positional arguments put the table name fifth and the realm fourth.
                    runIpBatchCommand(String.format("r a %1$s/%2$d dev %3$s table %5$s realms %4$d", network.getNetworkAddress(), network.getMaskBits(), localRoute.getDevice(), realm, this.tableName));
                }
                else
                {
                    String gateway = networks.get(network);
                    // An empty or missing gateway in the map falls back to the main table's
                    // default gateway, if there is one.
                    if (StringUtil.isEmpty(gateway))
                    {
                        gateway = this.defaultRoute != null ? this.defaultRoute.getGateway() : null;
                    }

                    if (gateway == null)
                    {
                        continue;
                    }//if

                    if (network != null)
                    {
                        runIpBatchCommand(String.format("r a %1$s/%2$d via %3$s table %5$s realms %4$d", network.getNetworkAddress(), network.getMaskBits(), gateway, realm, this.tableName));
                    }
                    else
                    {
                        runIpBatchCommand(String.format("r a default via %1$s table %3$s realms %2$d", gateway, realm, this.tableName));
                    }
                }//else
            }//for

            // Flushing the route cache makes the kernel drop cached lookups based on the old
            // routes.
            runIpBatchCommand("r flush cache");
        } finally
        {
            // Closing in finally ends the batch even when a command throws.
            closeIpBatch();
        }

        // Reloading from the kernel rather than editing the cache keeps it matching what ip
        // actually applied.
        lastCurrentRoutes = listTableRoutes(this.tableName);
    }

    private void appendRouteTable(int routeTable, String tableName) throws IOException
    {
        // Appends a "number name" line to rt_tables through bash; the in-memory name maps are not
        // updated by this.
        runtime.executeCommand("/bin/bash -s", String.format("echo \"%1$d %2$s\" >> %3$s", routeTable, tableName, RT_TABLES_FILE), 0L, false);
    }

    private boolean checkRoutingRule(String tableName) throws IOException
    {
        // Any rule line that contains both the table name, as a substring, and "from all" counts
        // as present.
        ArrayList<String> commandOutput = executeIp(" ru l");

        for (String line : commandOutput)
        {
            if (line.contains(tableName) && line.contains("from all"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads rt_tables only while the maps are empty, so a file with no valid entries is read again
     * on each call.
     */
    private boolean checkRoutingTable(String name) throws FileNotFoundException, IOException
    {
        if (!this.nameToNumberMap.isEmpty())
        {
            return this.nameToNumberMap.containsKey(name);
        }
        else
        {
            readRoutingTableFile();
            return this.nameToNumberMap.containsKey(name);
        }
    }

    /**
     * Returns the name for the number, or null when rt_tables has none.
     */
    private String checkRoutingTable(int tableNumber) throws IOException
    {
        if (!this.numberToNameMap.isEmpty())
        {
            return this.numberToNameMap.get(tableNumber);
        }
        else
        {
            readRoutingTableFile();
            return this.numberToNameMap.get(tableNumber);
        }
    }

    public void readRoutingTableFile() throws FileNotFoundException, IOException
    {
        BufferedReader fr = new BufferedReader(new FileReader(RT_TABLES_FILE));

        try
        {
            for (String line; (line = fr.readLine()) != null; )
            {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#"))
                {
                    continue;
                }

                line = line.replaceAll("\t", " ");

                // Splitting on single spaces after turning tabs into spaces leaves empty tokens
                // for runs of blanks; the loop below takes the first non-empty token after the
                // number as the name. Example: "101\tpowerpro" maps 101 to powerpro both ways.
                String[] lineTokens = line.trim().split(" ");

                // A first token that is not an integer throws NumberFormatException out of this
                // method.
                Integer tableNum = Integer.parseInt(lineTokens[0]);
                String name = null;

                for (int i = 1; i < lineTokens.length; i++)
                {
                    if (lineTokens[i].trim().length() > 0)
                    {
                        name = lineTokens[i].trim();
                        break;
                    }
                }//for

                // A line with only a number is ignored; entries are added without clearing, so a
                // later name for the same number replaces the earlier one.
                if (name != null)
                {
                    this.numberToNameMap.put(tableNum, name);
                    this.nameToNumberMap.put(name, tableNum);
                }

            }//for
        } finally
        {
            // The reader is closed even when parsing throws.
            fr.close();
        }
    }

    private void closeIpBatch() throws IOException
    {
        runtime.closeBatch(IP_BATCH);
    }

    private void createRoutingRule(String tableName) throws IOException
    {
        // Adds a rule that looks up this table for traffic from any source.
        executeIp(String.format(" ru a from all table %1$s", tableName));
    }

    private ArrayList<String> executeIp(String commandOptions) throws IOException
    {
        return runtime.executeCommand("ip " + commandOptions);
    }

    /**
     * Needs the runtime, which is why setRuntime assigns it before calling here.
     */
    private void findDefaultGatewayAndLocalRoutes() throws IOException
    {
        HashMap<FlowNetwork, IPRouteItem> mainRouteItems = listTableRoutes("main");

        this.defaultRoute = mainRouteItems.get(null);

        for (IPRouteItem routeItem : mainRouteItems.values())
        {
            // Only link-scope routes with a network are kept; the default route, whose network is
            // null, is excluded.
            if ((routeItem.getNetwork() == null) || !"link".equals(routeItem.getScope()))
            {
                continue;
            }

            this.localRoutes.put(routeItem.getNetwork(), routeItem);
        }
    }

    @PostConstruct
    public void initialize() throws Exception
    {
        // The configured table number is looked up in rt_tables; if it has no name there, the
        // number is registered under "powerpro".
        String routingTableName = checkRoutingTable(this.properties.getRouteTable());
        if (routingTableName == null)
        {
            appendRouteTable(this.properties.getRouteTable(), DEFAULT_TABLE_NAME);
            routingTableName = DEFAULT_TABLE_NAME;
        }

        setTableName(routingTableName);

        if (!checkRoutingRule(this.tableName))
        {
            createRoutingRule(this.tableName);
        }

        for (String rtName : this.properties.getExtraRouteTables())
        {
            try
            {
                // Example: "007" parses to 7 but differs from "7", so it is not looked up by
                // number and stays "007" for the rule check.
                int rtNumber = Integer.parseInt(rtName);
                // Numbers outside 1 to 253 are reported and skipped.
                if (rtNumber <= 0 || rtNumber >= 254)
                {
                    System.err.println(String.format("Invalid routing number %1$d", rtNumber));
                    continue;
                }

                //Check routing number is actually a number or a rt_table alias
                if (rtName.equals(rtNumber + ""))
                {
                    //Check if there is a table name associated with this routing number
                    routingTableName = checkRoutingTable(rtNumber);
                    // A plain number is swapped for its rt_tables name when it has one, because ip
                    // rule list prints a table by that name.
                    if (routingTableName != null)
                    {
                        rtName = routingTableName;
                    }
                }
            } catch (NumberFormatException ex)
            {
                //Check extra route table name
                if (!checkRoutingTable(rtName))
                {
                    // A non-numeric name must already be in rt_tables; otherwise it is reported
                    // and skipped.
                    System.err.println(String.format("Invalid routing table name %1$s", rtName));
                    continue;
                }
            }

            // Each valid extra table gets a "from all" rule when none exists yet.
            if (!checkRoutingRule(rtName))
            {
                createRoutingRule(rtName);
            }

        }
    }

    /**
     * Parses "ip route list table" output into items keyed by network. Each line's first token is
     * the network: "default" leaves it null, and an address without a slash is taken as /32. The
     * words via, dev, scope and realm make the next token the gateway, device, scope or realm.
     * Example: "N/24 via G dev D realm 10" yields network N/24, gateway G, device D, realm 10.
     */
    private HashMap<FlowNetwork, IPRouteItem> listTableRoutes(String tableName) throws IOException
    {
        HashMap<FlowNetwork, IPRouteItem> routeList = new HashMap<>();

        ArrayList<String> commandOutput;
        try
        {
            commandOutput = executeIp(String.format(" ro l t %1$s", tableName));
        } catch (IOException ex)
        {
            // Newer kernels report a table without routes as missing, on stderr.
            if (!ex.getMessage().contains("FIB table does not exist"))
            {
                throw ex;
            }
            // An empty list makes the result an empty map, so callers see the table as having no
            // routes.
            commandOutput = new ArrayList<>();
        }

        for (String ipRouteLine : commandOutput)
        {
            String[] routeLineTokens = ipRouteLine.split(" ");

            IPRouteItem item = new IPRouteItem();

            RouteLineTokens nextToken = RouteLineTokens.NETWORK;

            for (String token : routeLineTokens)
            {
                switch (nextToken)
                {
                    case NETWORK:
                        if (!token.equals("default"))
                        {
                            String networkAddress, bits;

                            if (token.indexOf("/") >= 0)
                            {
                                networkAddress = token.substring(0, token.indexOf("/"));
                                bits = token.substring(token.indexOf("/") + 1);
                            }
                            else
                            {
                                networkAddress = token;
                                bits = "32";
                            }

                            item.setNetwork(new FlowNetwork(networkAddress, Integer.parseInt(bits)));
                        }
                        break;
                    case GATEWAY:
                        item.setGateway(token);
                        break;
                    case DEVICE:
                        item.setDevice(token);
                        break;
                    case SCOPE:
                        item.setScope(token);
                        break;
                    case REALM:
                        item.setRealm(Integer.parseInt(token));
                        break;
                    default:
                        if (token.equals("via"))
                        {
                            nextToken = RouteLineTokens.GATEWAY;
                            // continue skips the reset below, so the keyword's state carries over
                            // to the next token.
                            continue;
                        }

                        if (token.equals("dev"))
                        {
                            nextToken = RouteLineTokens.DEVICE;
                            continue;
                        }

                        if (token.equals("scope"))
                        {
                            nextToken = RouteLineTokens.SCOPE;
                            continue;
                        }

                        if (token.equals("realm"))
                        {
                            nextToken = RouteLineTokens.REALM;
                            continue;
                        }
                }

                // After any value token, or any word that is not a keyword, the parser waits for
                // the next keyword.
                nextToken = RouteLineTokens.SKIP;
            }

            // A later line with the same network replaces the earlier item.
            routeList.put(item.getNetwork(), item);
        }

        return routeList;
    }

    /**
     * Deletes requested networks only when the cached route carries the same realm, so routes
     * added under a different realm stay. Networks missing from the table are skipped, and null
     * stands for the default route.
     */
    public void removeRoutes(ArrayList<FlowNetwork> networks, int realm) throws IOException, BatchException
    {
        if (lastCurrentRoutes == null)
        {
            lastCurrentRoutes = listTableRoutes(this.tableName);
        }

        startIpBatch();

        try
        {

            for (FlowNetwork network : networks)
            {
                if (lastCurrentRoutes.containsKey(network) == false)
                {
                    continue;
                }

                IPRouteItem item = lastCurrentRoutes.get(network);

                if (item.getRealm() != realm)
                {
                    continue;
                }

                if (network != null)
                {
                    runIpBatchCommand(String.format(" r d %1$s/%2$d table %3$s", network.getNetworkAddress(), network.getMaskBits(), this.tableName));
                }
                else
                {
                    runIpBatchCommand(String.format(" r d default table %1$s", this.tableName));
                }
            }

            runIpBatchCommand("r flush cache");
        } finally
        {
            closeIpBatch();
        }

        lastCurrentRoutes = listTableRoutes(this.tableName);
    }

    private void runIpBatchCommand(String commandLine) throws IOException
    {
        LOGGER.finer(commandLine);
        runtime.runBatchCommand(IP_BATCH, commandLine);
    }

    /**
     * The runtime is assigned first because findDefaultGatewayAndLocalRoutes runs ip through it
     * right away.
     */
    @Inject
    public void setRuntime(LinuxRuntime runtime) throws IOException
    {
        this.runtime = runtime;
        findDefaultGatewayAndLocalRoutes();
    }

    @Inject
    public void setServerProperties(ServerProperties properties)
    {
        this.properties = properties;
    }

    /**
     * Must be set before addRoutes or removeRoutes, and initialize sets it; lastCurrentRoutes is
     * not reset here.
     */
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Each add or remove pairs this with closeIpBatch in a finally block.
     */
    private void startIpBatch() throws IOException, BatchException
    {
        this.runtime.startBatch(IP_BATCH);
    }
}
