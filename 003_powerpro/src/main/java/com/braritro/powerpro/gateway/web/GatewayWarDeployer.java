/*
 * WarRoller whose constructor publishes the newest instance in a static field;
 * WebServer.deployWarDirectory reads that field and its server, so an instance must exist and
 * deploy must have run first.
 */
package com.braritro.powerpro.gateway.web;

import Acme.Serve.Serve;

import rogatkin.web.WarRoller;
import rogatkin.web.WebAppServlet;

public class GatewayWarDeployer extends WarRoller {

	public static GatewayWarDeployer warDeployer;

	public GatewayWarDeployer() {
		warDeployer = this;
	}

	public void deploy(Serve server) {
		this.server = server;
	}

	public Serve getServer() {
		return this.server;
	}

	@Override
	public void attachApp(WebAppServlet app, String name) {
		super.attachApp(app, name);
	}
}
