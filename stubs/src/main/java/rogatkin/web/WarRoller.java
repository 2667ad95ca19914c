/*
 * Stand-in for TJWS's web-application deployer, which is not served with the tjws jar. TJWS builds
 * it by class name as its WarDeployer; it keeps the server and attaches web applications to it.
 */
package rogatkin.web;

import Acme.Serve.Serve;
import Acme.Serve.WarDeployer;

public class WarRoller implements WarDeployer
{
	protected Serve server;

	public WarRoller()
	{
	}

	/**
	 * Only keeps the server, unlike TJWS, which deploys found archives.
	 */
	public void deploy(Serve server)
	{
		this.server = server;
	}

	/**
	 * Serves the application under its context path, or under "/name" when a name is given. TJWS
	 * maps servlets by path prefix.
	 */
	public void attachApp(WebAppServlet app, String name)
	{
		server.addServlet(name != null ? "/" + name : app.getContextPath(), app);
	}
}
