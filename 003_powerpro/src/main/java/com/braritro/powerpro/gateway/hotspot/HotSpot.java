/*
 * Deploys the login web application at startup and hooks a redirect check into the shared web
 * server, unless the hot spot mode property is "disabled". The check turns the client's remote
 * address into a number. For a client inside any configured inactive network, it builds a URL to
 * the ExtendService extend page that carries the originally requested URL as its url parameter.
 * The lease callbacks do nothing and state returns null.
 */
package com.braritro.powerpro.gateway.hotspot;

import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseEventListener;
import com.braritro.powerpro.gateway.web.RedirectListener;
import com.braritro.powerpro.gateway.web.WebServer;
import com.braritro.powerpro.iptables.IPNetwork;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.picocontainer.annotations.Inject;

public class HotSpot implements LeaseEventListener
{
    private static final Logger LOGGER = Logger.getLogger(HotSpot.class.getName());

    @Inject
    private ServerProperties properties;

    @Inject
    private WebServer server;

    public HotSpot()
    {
    }

    @Override
    public void activated(Lease lease)
    {
    }

    @Override
    public void released(Lease lease)
    {
    }

    @Override
    public void activated(ArrayList<Lease> leases)
    {
    }


    @PostConstruct
    public void startup() throws ServletException, IOException
    {
        // The comparison is exact and case-sensitive, and getHotSpotMode() must not return null
        // here. When it matches, nothing is deployed and no listener is added.
        if (properties.getHotSpotMode().equals("disabled"))
        {
            return;
        }

        // The directory is the configured webapps directory joined with "login" using the
        // platform's file separator, and it is deployed under the context name "login".
        File loginWebApp = new File(this.properties.getWebAppsDirectory() + System.getProperty("file.separator") + "login");
        this.server.deployWarDirectory(loginWebApp, "login");

        this.server.addRedirectListener(new RedirectListener()
        {

            @Override
            public String checkRequest(HttpServletRequest request)
            {
                try
                {
                    // A remote address that IPUtils cannot convert throws
                    // InvalidIPFormatException, which the catch below logs before null is
                    // returned.
                    Long ipAddress = IPUtils.ipStringToLong2(request.getRemoteAddr());

                    // The first inactive network that contains the address decides the result;
                    // later networks are not checked.
                    for (IPNetwork network : properties.getInactiveNetworks())
                    {
                        if (network.contains(ipAddress))
                        {
                            String redirectURL = "http://" + request.getLocalAddr() + ":" + request.getLocalPort() + "/ExtendService/extend.jsp?url=";

                            // Only ports 9080 and 9081 add a scheme; on any other local port the
                            // url parameter starts directly with "://".
                            switch (request.getLocalPort())
                            {
                                case 9080:
                                    redirectURL += "http";
                                    break;
                                case 9081:
                                    redirectURL += "https";
                                    break;
                            }

                            // Only the Host header and request URI are carried over; getRequestURI
                            // leaves out the query string.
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

                // Null results when the client is in no inactive network or its address failed to
                // parse.
                return null;
            }

        });
    }

    /**
     * Returns null for every lease.
     */
    @Override
    public ArrayList<String> state(Lease lease)
    {
        return null;
    }
}
