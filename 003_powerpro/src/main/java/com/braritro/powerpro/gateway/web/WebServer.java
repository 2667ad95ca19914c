/*
 * Runs an embedded HTTP server on port 9080 that redirects requests through registered
 * RedirectListener objects, and sets up firewall rules for it. The first call to
 * addRedirectListener or deployWarDirectory rate-limits ports 9080 and 9081 on each internal
 * interface through iptables, builds the server with a catch-all RedirectorServlet and a
 * GatewayWarDeployer, and starts it on a background thread. RedirectorServlet reaches this object
 * through the static instance, and processRequest asks the listeners in registration order.
 */
package com.braritro.powerpro.gateway.web;

import Acme.Serve.Serve;

import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.iptables.IPSetBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.picocontainer.annotations.Inject;

import rogatkin.web.WebAppServlet;

public class WebServer extends IPSetBase {

	private boolean initialized = false;
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed WebServer, or
	 * null before any exists.
	 */
	private static WebServer instance;

	public WebServer() {
		instance = this;
	}

	/**
	 * Web server
	 */
	class GatewayWebServer extends Serve {

		@Override
		public void setMappingTable(PathTreeDictionary mappingtable) {
			super.setMappingTable(mappingtable);
		}

		@Override
		public void addWarDeployer(String classname, String arguments) {
			super.addWarDeployer(classname, arguments);
		}
	}

	public void addRedirectListener(RedirectListener listener) throws IOException {
		if (!this.initialized) {
			// If initializeServer throws, initialized stays false and the next call runs it again;
			// the chain flush at its start keeps rules from piling up.
			initializeServer();
			this.initialized = true;
		}
		this.listeners.add(listener);
	}

	public void deployWarDirectory(File targetDir, String targetContext) throws ServletException, IOException {
		if (!this.initialized) {
			initializeServer();
			this.initialized = true;
		}
		WebAppServlet webApp = WebAppServlet.create(targetDir, targetContext, GatewayWarDeployer.warDeployer.getServer(),
				null);
		GatewayWarDeployer.warDeployer.attachApp(webApp, null);
	}

	/**
	 * Needs a prior addRedirectListener or deployWarDirectory call, since http_server is null
	 * until the server is built.
	 */
	public void registerServlet(String filter, Servlet servlet) {
		this.http_server.addServlet(filter, servlet);
	}

	private ArrayList<RedirectListener> listeners = new ArrayList<>();

	@Inject
	private ServerProperties properties;
	GatewayWebServer http_server;

	public static WebServer getInstance() {
		return instance;
	}

	private void initializeServer() throws IOException {

		// flush the INPUT-FILTER chain
		executeIpTables("-F INPUT-FILTER");

		// For each port the rate-limited ACCEPT is appended before the REJECT, so only connections
		// over the limit reach the REJECT. With 40/min and burst 10 per source IP, a client may
		// open 10 connections at once and then about one every 1.5 seconds.
		for (String intfName : this.properties.getInternalInterfaces()) {
			// install the redirection policy limiting the rate per source IP
			executeIpTables(String.format(
					"-A INPUT-FILTER -i %1$s -p tcp --dport 9080 -m hashlimit --hashlimit-upto 40/min --hashlimit-burst 10 --hashlimit-mode srcip --hashlimit-name Redirect_HTTP -j ACCEPT",
					intfName));

			// if exceeds the limit the connection is rejected
			executeIpTables(String.format(
					"-A INPUT-FILTER -i %1$s -p tcp --dport 9080 -j REJECT --reject-with icmp-host-prohibited ",
					intfName));

			
			// install the redirection policy limiting the rate per source IP
			executeIpTables(String.format(
					"-A INPUT-FILTER -i %1$s -p tcp --dport 9081 -m hashlimit --hashlimit-upto 40/min --hashlimit-burst 10 --hashlimit-mode srcip --hashlimit-name Redirect_HTTP -j ACCEPT",
					intfName));

			// if exceeds the limit the connection is rejected
			executeIpTables(String.format(
					"-A INPUT-FILTER -i %1$s -p tcp --dport 9081 -j REJECT --reject-with icmp-host-prohibited ",
					intfName));

		}

		initalizeWebServer();
	}

	private void initalizeWebServer() {
		this.http_server = new GatewayWebServer();
		Properties properties = new Properties();

		properties.put("port", 9080);
		properties.setProperty("nohup", "nohup");
		this.http_server.arguments = properties;

		this.http_server.addWarDeployer(GatewayWarDeployer.class.getName(), null);

		// The catch-all mapping sends every path to RedirectorServlet. The served TJWS maps by path
		// prefix, so "/" is the catch-all.
		this.http_server.addServlet("/", new RedirectorServlet());

		// handle shutdown for the webserver
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				// The hook stops the listener and then destroys all servlets; a failure to stop is
				// printed but does not skip the servlet cleanup.
				GatewayWebServer local_server = WebServer.this.http_server;
				try {
					local_server.notifyStop();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				local_server.destroyAllServlets();
			}
		}));

		new Thread() {
			@Override
			public void run() {
				GatewayWebServer http_server_local = WebServer.this.http_server;

				// start server; the served TJWS opens its socket in init(), before serve()
				try {
					// If init fails the thread prints the error and returns without serving.
					http_server_local.init();
				} catch (IOException ex) {
					ex.printStackTrace();
					return;
				}
				http_server_local.serve();
			}
		}.start();
	}

	/**
	 * The first non-null URL wins, so earlier listeners take priority; with no listeners, or all
	 * returning null, the result is null.
	 */
	public String processRequest(HttpServletRequest req) {
		for (RedirectListener listener : this.listeners) {
			String url = listener.checkRequest(req);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
