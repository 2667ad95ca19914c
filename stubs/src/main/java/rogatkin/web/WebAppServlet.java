/*
 * Stand-in for TJWS's web-application servlet, which is not served with the tjws jar. It serves the
 * files of a web-application directory under its context path; a directory is answered with its
 * index.html.
 */
package rogatkin.web;

import Acme.Serve.Serve;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAppServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final File directory;
	private final String contextPath;
	private final Serve server;

	private WebAppServlet(File directory, String contextPath, Serve server)
	{
		this.directory = directory;
		this.contextPath = contextPath;
		this.server = server;
	}

	/**
	 * @param targetDir the application's directory
	 * @param targetContext the context path, with or without its leading '/'
	 */
	public static WebAppServlet create(File targetDir, String targetContext, Serve server, Object classLoader) throws ServletException, IOException
	{
		if (!targetDir.isDirectory())
			throw new ServletException(String.format("Web application directory %1$s not found", targetDir));
		String context = targetContext.startsWith("/") ? targetContext : "/" + targetContext;
		return new WebAppServlet(targetDir.getCanonicalFile(), context, server);
	}

	public String getContextPath()
	{
		return contextPath;
	}

	/**
	 * Serves only static files, unlike TJWS, which also runs the servlets and filters declared in
	 * web.xml.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String path = req.getRequestURI();
		path = path.length() > contextPath.length() ? path.substring(contextPath.length()) : "/";
		File file = new File(directory, path).getCanonicalFile();
		if (file.isDirectory())
			file = new File(file, "index.html");
		if (!file.toPath().startsWith(directory.toPath()) || !file.isFile())
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = server != null ? server.getMimeType(file.getName()) : null;
		resp.setContentType(type != null ? type : "application/octet-stream");
		resp.setContentLength((int) file.length());
		Files.copy(file.toPath(), resp.getOutputStream());
	}
}
