/*
 * Callback asked for each redirected GET; it returns the target URL, or null to let the next
 * listener decide.
 */
package com.braritro.powerpro.gateway.web;

import javax.servlet.http.HttpServletRequest;

public interface RedirectListener {
	public String checkRequest(HttpServletRequest req);
}
