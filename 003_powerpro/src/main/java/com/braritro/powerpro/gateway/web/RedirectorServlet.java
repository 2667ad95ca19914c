/*
 * Answers requests with redirects: GETs go to the first URL a registered listener offers, other
 * methods to the root of the requested host.
 */
package com.braritro.powerpro.gateway.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String redirectUrl = WebServer.getInstance().processRequest(req);
		// When no listener returns a URL nothing is written, so the client gets an empty response.
		if (redirectUrl != null) {
			resp.sendRedirect(redirectUrl);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getMethod().equals("GET")) {
			super.service(req, resp);
		} else {
			resp.sendRedirect("http://" + req.getHeader("host"));
		}
	}
}
