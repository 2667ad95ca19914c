/*
 * Sets up the kernel filtering and the web page shown to clients in inactive networks, and
 * registers a redirect check for them. Startup does nothing when no inactive networks are
 * configured. Otherwise it first flushes the INACTIVE and INACTIVE-POST nat chains, the
 * INACTIVE-FORWARD chain and any old "inactive" ipset. It then fills the set and appends rules for
 * each internal interface, deploys the extend web application and adds the listener. Shell
 * commands go through executeIpTables and executeIpSet from IPSetBase, and the listener builds a
 * URL to /extend on the gateway carrying the client's original URL.
 */
package com.braritro.powerpro.gateway.inactive;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.web.RedirectListener;
import com.braritro.powerpro.gateway.web.WebServer;
import com.braritro.powerpro.iptables.IPNetwork;
import com.braritro.powerpro.iptables.IPSetBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.picocontainer.annotations.Inject;

public class InactiveWebPage extends IPSetBase
{
    private static final Logger LOGGER = Logger.getLogger(InactiveWebPage.class.getName());

    @Inject
    private ServerProperties properties;

    @Inject
    private WebServer server;

    public InactiveWebPage()
    {

    }

    @PostConstruct
    public void startup() throws IOException, ServletException
    {
        if (this.properties.getInactiveNetworks().isEmpty())
        {
            return;
        }

        // Clearing first means rules left from an earlier run are not appended a second time.
        clearIPTablesAndSets();

        // Each internal interface gets its own copy of the rules, matched with -i on that
        // interface.
        for (String intfName : this.properties.getInternalInterfaces())
        {
            this.addInternalInterface(intfName);
        }

        File powerSaveWebPage = new File(this.properties.getWebAppsDirectory() + System.getProperty("file.separator") + "extend");
        // Deployed under the context name "extend", the path the redirect URL below points to.
        this.server.deployWarDirectory(powerSaveWebPage, "extend");

        this.server.addRedirectListener(new RedirectListener()
        {
            @Override
            public String checkRequest(HttpServletRequest request)
            {
                try
                {
                    Long ipAddress = IPUtils.ipStringToLong2(request.getRemoteAddr());

                    for (IPNetwork network : properties.getInactiveNetworks())
                    {
                        if (network.contains(ipAddress))
                        {
                            String redirectURL = "http://" + request.getLocalAddr() + ":" + request.getLocalPort() + "/extend?url=";

                            switch (request.getLocalPort())
                            {
                                case 9080:
                                    redirectURL += "http";
                                    break;
                                case 9081:
                                    redirectURL += "https";
                                    break;
                            }

                            redirectURL += "://" + request.getHeader("host") + request.getRequestURI();

                            return redirectURL;
                        }
                    }

                    // todo just for debug
                    {
                        System.out.println(request.getRemoteAddr());
                        System.out.println(request.getLocalAddr());

                        Enumeration<String> headerNames = request.getHeaderNames();
                        while (headerNames.hasMoreElements())
                        {
                            String head = headerNames.nextElement();

                            System.out.println(head + ":" + request.getHeader(head));
                        }
                    }

                } catch (InvalidIPFormatException ex)
                {
                    LOGGER.log(Level.SEVERE, String.format("Invalid IP Address %1$s", request.getRemoteAddr()), ex);
                }

                // Null results when the client is outside every inactive network or its remote
                // address failed to parse.
                return null;
            }

        });

    }

    /**
     * Builds the hash:net set named "inactive" from the configured networks and appends the
     * redirect, masquerade and forward rules that match it for one interface.
     */
    private void addInternalInterface(String intfName) throws IOException
    {
        HashSet<IPNetwork> inactiveNetworks = this.properties.getInactiveNetworks();

        executeIpSet("n inactive hash:net");
        for (IPNetwork network : inactiveNetworks)
        {
            // Networks with 32 mask bits are single hosts and are left out of the set.
            if (network.getMaskBits() == 32)
            {
                continue;
            }

            // Each entry is the network's begin address in dotted form plus its mask bits; for
            // example begin B with 24 bits gives "a inactive B/24".
            executeIpSet(String.format("a %1$s %2$s/%3$d", "inactive", IPUtils.ipLongToString(network.getBegin()), network.getMaskBits()));
        }

        // TCP port 80 from set members arriving on this interface is redirected to local port
        // 9080, the port the redirect listener maps to plain http.
        executeIpTables(String.format("-A INACTIVE -t nat -p tcp --dport 80 -m set --match-set %1$s src -i %2$s -j REDIRECT --to-port 9080", "inactive", intfName));
        executeIpTables(String.format("-A INACTIVE-POST -t nat -m set --match-set %1$s src -j MASQUERADE", "inactive"));
        // iptables checks a chain's rules in order, so this DNS ACCEPT must be appended before the
        // REJECT below, or set members could not resolve names.
        executeIpTables(String.format("-A INACTIVE-FORWARD -p udp --dport 53 -m set --match-set %1$s src -i %2$s -j ACCEPT", "inactive", intfName));
        // All other forwarded traffic from set members on this interface is refused with an ICMP
        // host-prohibited reply.
        executeIpTables(String.format("-A INACTIVE-FORWARD -m set --match-set %1$s src -i %2$s -j REJECT --reject-with icmp-host-prohibited ", "inactive", intfName));
    }

    /**
     * The three chains are flushed before the set is removed because ipset refuses to destroy a
     * set that iptables rules still reference.
     */
    private void clearIPTablesAndSets() throws IOException
    {
        executeIpTables("-t nat -F INACTIVE");
        executeIpTables("-t nat -F INACTIVE-POST");
        executeIpTables("-F INACTIVE-FORWARD");


        // executeIpSet returns the command's output lines; with "-n l" these are the set names,
        // compared below without regard to case.
        ArrayList<String> existingIpSets = executeIpSet("-n l");

        for (String ipSetName : existingIpSets)
        {
            if ("inactive".equalsIgnoreCase(ipSetName))
            {
                executeIpSet("f " + ipSetName);
                executeIpSet("dest " + ipSetName);
            }
        }

    }

}
