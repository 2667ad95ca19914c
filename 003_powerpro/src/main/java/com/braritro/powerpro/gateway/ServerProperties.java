/*
 * Holds the gateway's command-line options. Option names map to codes through
 * recongnizeShortOption and recongnizeLongOption, and processParam stores each value by its code
 * into interface lists, network sets, route-table names or a string map keyed by Options. Codes
 * for this class's options are list positions plus OPTION_OFFSET, so SHORT_OPTIONS, LONG_OPTIONS
 * and the Options enum must keep one order. Once the container has injected the LinuxRuntime and
 * the arguments, startup checks the string options, the web-apps directory and the named
 * interfaces, and stops the process on bad input. The typed getters fill in defaults and
 * lower-case the choice options.
 */
package com.braritro.powerpro.gateway;

import com.braritro.powerpro.agent.BaseServerProperties;
import com.braritro.powerpro.gateway.util.InterfaceUtils;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.iptables.IPNetwork;

import java.io.File;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class ServerProperties extends BaseServerProperties {
	/**
	 * Codes for this class's options start at 10 and anything lower goes to the base class. For
	 * example, "-arp" sits at position 5 and becomes code 15.
	 */
	private static final int OPTION_OFFSET = 10;
	//@formatter:off
	private static final ArrayList<String> SHORT_OPTIONS = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

		{
			add("-i");
			add("-e");
			add("-rt");
			add("-ifb");
			add("-nf");
			add("-arp");
			add("-f");
			add("-w");
			add("-inactive");
			add("-hs");
			add("-sm");
			add("-pppn");
			add("-ert");
		}
	};

	/**
	 * The two leading empty entries occupy the INTERNAL_INTERFACE and EXTERNAL_INTERFACE positions
	 * so the later names line up. Those two options therefore have no long form of their own.
	 */
	private static final ArrayList<String> LONG_OPTIONS = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

		{
			add("");
			add("");
			add("--route-table");
			add("--ifb");
			add("--no-filter");
			add("--arping");
			add("--filter");
			add("--web-apps");
			add("--inactive");
			add("--hot-spot");
			add("--small-packets");
			add("--ppp-network");
			add("--extra-route-table");
		}
	};

	//@formatter:on

	private ArrayList<String> internalInterfaces = new ArrayList<String>();
	/**
	 * Each -i or -e occurrence is appended in order, so an option may name several interfaces.
	 */
	private ArrayList<String> externalInterfaces = new ArrayList<String>();
	/**
	 * Holds the string values of the single-valued options. A later occurrence of an option
	 * replaces the earlier one, so the last one on the command line wins.
	 */
	private HashMap<Options, Object> propertiesMap = new HashMap<ServerProperties.Options, Object>();
	/**
	 * Each -ert value is appended as given, with no numeric check.
	 */
	private ArrayList<String> extraRouteTables = new ArrayList<String>();
	/**
	 * Returns the live list rather than a copy, so a caller's changes are visible here; the other
	 * collection getters behave the same way.
	 */
	public ArrayList<String> getExtraRouteTables() {
		return extraRouteTables;
	}

	public HashSet<IPNetwork> getNoFilterNetworks() {
		return noFilterNetworks;
	}

	private LinuxRuntime runtime;
	/**
	 * Stays 0 until verifyOptionValues parses ROUTE_TABLE or setRouteTable is called.
	 */
	private int routeTable;
	/**
	 * These three sets are filled from -nf, -inactive and -pppn respectively.
	 */
	private HashSet<IPNetwork> noFilterNetworks = new HashSet<IPNetwork>();
	private HashSet<IPNetwork> inactiveNetworks = new HashSet<IPNetwork>();
	private HashSet<IPNetwork> pppNetworks = new HashSet<IPNetwork>();

	/**
	 * Seeds the defaults that processParam may overwrite. Because ROUTE_TABLE starts as "101", the
	 * route-table check passes when -rt is absent.
	 */
	public ServerProperties() {
		propertiesMap.put(Options.ROUTE_TABLE, "101");
		propertiesMap.put(Options.HOTSPOT, "disabled");
		propertiesMap.put(Options.SMALL_PACKETS, "shape");
	}

	/**
	 * Parses the output of "ip link show" into bare interface names and throws IOException if
	 * interfaceName is not among them. For example, the line "3: veth0@if5: <...>" yields the
	 * token "veth0@if5:", then "veth0@if5", then "veth0".
	 */
	private void checkInterface(String interfaceName) throws IOException {
		ArrayList<String> result = runtime.executeCommand("ip link show");
		ArrayList<String> interfaces = new ArrayList<String>();
		for (String line : result) {
			line = line.trim();
			// Only header lines start with the interface index; indented detail lines such as the
			// link address are skipped.
			if (line.length() == 0 || !Character.isDigit(line.charAt(0)))
				continue;

			String[] lineElements = line.split(" ");
			// Token 0 is the index with its colon, so the name is token 1.
			String intfName = lineElements[1];
			if (intfName.endsWith(":")) {
				intfName = intfName.substring(0, intfName.length() - 1);
			}

			if (intfName.contains("@")) {
				intfName = intfName.substring(0, intfName.indexOf("@"));
			}

			interfaces.add(intfName);
		}

		// The match is exact and case-sensitive.
		if (!interfaces.contains(interfaceName)) {
			throw new IOException(String.format("Invalid virtual interface name %1$s", interfaceName));
		}
	}

	@Override
	protected void displayProductName() {
		System.out.println("PowerPro Gateway Version 1.2");
		System.out.println("Copyright (c) 2011,2013 Example Networks Ltd.");
	}

	@Override
	protected void displayUsageOptions() {
		super.displayUsageOptions();
		// @formatter:off
		System.out.println("  -i interface              Define <interface> as internal. Internal interface is one that is used to connect to customers");
		System.out.println("  -e interface              Define <interface> as external. External interface is one that is used to connect to internet");
		System.out.println("  -ifb interface");
		System.out.println("  --ifb=interface           Define <interface> as virtual interface. This interface is used to do traffic shaping. Only one interface has to be provided. Default is ifb0");
		System.out.println("  -ifbl interface");
		System.out.println("  --ifb-loca=interface      Define <interface> as virtual interface for local traffic. This interface is used to do traffic shaping. Only one interface has to be provided. Default is ifb1");
		System.out.println("  -rt table");
		System.out.println("  --route-table=table     Provides route table number to use for routing filters. Default is 101.");
		System.out.println("  -ert table");
		System.out.println("  --extra-route-table=table     Provides additional routing table number/name. This route number will be used add routing rule. This table can be used by other routing programs.");
		System.out.println("  -nf network");
		System.out.println("  --no-filter=network     Specify a network to exclude it from IP/MAC filtering.");
		System.out.println("  -arp type");
		System.out.println("  --arping=type     Specify arping to use. Possible types are debian and iputils. Default type is iputils");
		System.out.println("  -f type");
		System.out.println("  --filter=type     Specify which mac filter to use. Possible filter types are tc and ipset. Default filter type is ipset");
		System.out.println("  -sp action");
		System.out.println("  --small-packets=action     Specify action to take for small packets (less then 150 bytes). Possibel values are shape and pass. Default value is shape.");
		System.out.println("  -w dir");
		System.out.println("  --web-apps=dir     Specify directory where web applications are deployed. Default value is "+ System.getProperty("user.dir") + System.getProperty("file.separator") + "web-apps");
		System.out.println("  -inactive network");
		System.out.println("  --inactive=network Specify network that will be used for inactive subscribers.");
		System.out.println("  -pppn network");
		System.out.println("  --ppp-network=network Specify network that will be used for ppp, pppoe subscribers.");
		System.out.println("  -hs mode");
		System.out.println("  --hot-spot=mode     Specify which hot-spot mode to use. Possible values are: disabled, full, web");
		System.out.println("                      disabled - default value. No hot-spot authorization.");
		System.out.println("                      full - Dsiable all traffic before hot-spot authorization. ");
		System.out.println("                      web - Dsiable only web traffic before hot-spot authorization. ");
		// @formatter:on
	}

	public HashSet<IPNetwork> getInactiveNetworks() {
		return inactiveNetworks;
	}

	public ArrayList<String> getExternalInterfaces() {
		return externalInterfaces;
	}

	public ArrayList<String> getInternalInterfaces() {
		return internalInterfaces;
	}

	public int getRouteTable() {
		return routeTable;
	}

	/**
	 * All stored values are Strings, so T must be String. Any other T fails with
	 * ClassCastException where the caller uses the result. The default is returned only when the
	 * option was never set.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getPropertiesValue(Options option, T defaultValue) {
		T result = (T) propertiesMap.get(option);
		if (result == null)
			return defaultValue;

		return result;
	}

	public String getVirtualinterface() {
		return getPropertiesValue(Options.IFB_INTERFACE, "ifb0");
	}

	public String getMacFilterType() {
		// The value is lower-cased, so "TC" or "IPSet" pass verification as "tc" and "ipset"; the
		// other choice getters do the same.
		return getPropertiesValue(Options.FILTER, "tc").toLowerCase();
	}

	public String getHotSpotMode() {
		return getPropertiesValue(Options.HOTSPOT, "disabled").toLowerCase();
	}

	public String getSmallPacketsAction() {
		return getPropertiesValue(Options.SMALL_PACKETS, "shape").toLowerCase();
	}

	public String getWebAppsDirectory() {
		// The default is a web-apps directory under the JVM's working directory, and it is not
		// lower-cased.
		return getPropertiesValue(Options.WEB_APPS, System.getProperty("user.dir") + System.getProperty("file.separator") + "web-apps");
	}

	@Override
	protected boolean processParam(String arg, int param) throws Exception {
		// Example: "-rt 120" gives code 12, param becomes 2, Options.values()[2] is ROUTE_TABLE,
		// and "120" is stored as a string to be checked later in verifyOptionValues.
		if (param >= OPTION_OFFSET) {
			param = param - OPTION_OFFSET;
			switch (Options.values()[param]) {
			case INTERNAL_INTERFACE:
				internalInterfaces.add(arg);
				break;
			case EXTERNAL_INTERFACE:
				externalInterfaces.add(arg);
				break;
			case ROUTE_TABLE:
			case IFB_INTERFACE:
			case ARPING:
			case FILTER:
			case WEB_APPS:
			case HOTSPOT:
			case SMALL_PACKETS:
				// The value is kept unparsed here; range and choice checks happen in
				// verifyOptionValues.
				propertiesMap.put(Options.values()[param], arg);
				break;

			case NO_FILTER_NETWORK:
				// A network string is turned into an IPNetwork immediately, so any exception from
				// IPNetwork propagates out of processParam.
				noFilterNetworks.add(new IPNetwork(arg));
				break;
			case INACTIVE:
				inactiveNetworks.add(new IPNetwork(arg));
				break;
			case PPP_NETWORK:
				pppNetworks.add(new IPNetwork(arg));
				break;
			case EXTRA_ROUTE_TABLE:
				extraRouteTables.add(arg);
				break;
			default:
				return false;
			}
			return true;
		} else
			return super.processParam(arg, param);
	}

	public HashSet<IPNetwork> getPppNetworks() {
		return pppNetworks;
	}

	@Override
	protected int recongnizeLongOption(String paramName) {
		// indexOf compares names exactly and case-sensitively; -1 hands the name to the base
		// class.
		int result = LONG_OPTIONS.indexOf(paramName);
		if (result < 0)
			return super.recongnizeLongOption(paramName);
		else
			return result + OPTION_OFFSET;
	}

	@Override
	protected int recongnizeShortOption(String paramName) {
		int result = SHORT_OPTIONS.indexOf(paramName);
		if (result < 0)
			return super.recongnizeShortOption(paramName);
		else
			return result + OPTION_OFFSET;
	}

	public void setRouteTable(int routeTable) {
		this.routeTable = routeTable;
	}

	public String getArpingType() {
		return getPropertiesValue(Options.ARPING, "iputils").toLowerCase();
	}

	/**
	 * Runs when the container starts, after setLinuxRuntime and setArgs have been injected.
	 * verifyOptionValues needs both: runtime for the ip commands and the parsed arguments for the
	 * values.
	 */
	@PostConstruct
	public void startup() {
		verifyOptionValues();
	}

	@Inject
	public void setLinuxRuntime(LinuxRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	@Inject
	public void setArgs(String[] args) {
		super.setArgs(args);
	}

	/**
	 * Only checks that each name is a key of the map returned by InterfaceUtils.scanInterfaces.
	 */
	private void verifyInterfaceExistanceAndStatus(ArrayList<String> interfaces) throws SocketException {
		HashMap<String, ArrayList<InterfaceAddress>> interfacesMap = InterfaceUtils.scanInterfaces();
		for (String intfName : interfaces) {
			if (!interfacesMap.containsKey(intfName))
				showErrorAndExit(String.format("Invalid interface %1$s", intfName));
		}
	}

	@Override
	protected void verifyOptionValues() {
		// The base class options are verified before the gateway's own.
		super.verifyOptionValues();

		try {
			// Example: "101" is accepted, while "254" or "0" hit the range error and "abc" reaches
			// the NumberFormatException branch.
			routeTable = Integer.parseInt(getPropertiesValue(Options.ROUTE_TABLE, "0"));
			if (routeTable <= 0 || routeTable >= 254) {
				showErrorAndExit(String.format("Invalid value for route table (%1$s)! Valid values are between 1 and 253.", propertiesMap.get(Options.ROUTE_TABLE)));
			}
		} catch (NumberFormatException e) {
			showErrorAndExit(String.format("Invalid value for route table (%1$s)!", propertiesMap.get(Options.ROUTE_TABLE)));
		}

		String arping = getArpingType();
		if (!arping.equals("iputils") && !arping.equals("debian")) {
			showErrorAndExit(String.format("Invalid arping type (%1$s)!", arping));
		}

		String filter = getMacFilterType();
		if (!filter.equals("tc") && !filter.equals("ipset")) {
			showErrorAndExit(String.format("Invalid filter type (%1$s)!", filter));
		}

		String hotSpotMode = getHotSpotMode();
		if (!hotSpotMode.equals("disabled") && !hotSpotMode.equals("full") && !hotSpotMode.equals("web")) {
			showErrorAndExit(String.format("Invalid hot-spot mode (%1$s)!", hotSpotMode));
		}

		String smallPacketsAction = getSmallPacketsAction();
		if (!smallPacketsAction.equals("shape") && !smallPacketsAction.equals("pass")) {
			showErrorAndExit(String.format("Invalid small packets action (%1$s)!", smallPacketsAction));
		}

		String webAppsDir = getWebAppsDirectory();
		File webAppsDirFile = new File(webAppsDir);
		// The path must exist and must be a directory, not a plain file.
		if (!webAppsDirFile.exists() || !webAppsDirFile.isDirectory())
			showErrorAndExit(String.format("Invalid web applications directory (%1$s)!", webAppsDir));

		try {
			verifyInterfaceExistanceAndStatus(internalInterfaces);
			verifyInterfaceExistanceAndStatus(externalInterfaces);

			runtime.executeCommand("ip link set ifb0 up");
			runtime.executeCommand("ip link set ifb0 down");
			// The name checked is the -ifb value, or ifb0 when none is given.
			checkInterface(getVirtualinterface());
		} catch (SocketException e) {
			// Interface failures print a stack trace and exit with -1 instead of going through
			// showErrorAndExit.
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * The declaration order sets each option's code, as ordinal plus OPTION_OFFSET, and must match
	 * both option lists.
	 */
	static enum Options {
		INTERNAL_INTERFACE, EXTERNAL_INTERFACE, ROUTE_TABLE, IFB_INTERFACE, NO_FILTER_NETWORK, ARPING, FILTER, WEB_APPS, INACTIVE, HOTSPOT, SMALL_PACKETS, PPP_NETWORK, EXTRA_ROUTE_TABLE
	}

}
