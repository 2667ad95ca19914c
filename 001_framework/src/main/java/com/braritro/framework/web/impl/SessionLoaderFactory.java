/*
 * Hands out a DTO loader tied to the HTTP session of the current JSF request, building one through
 * the subclass on first use.
 */
package com.braritro.framework.web.impl;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.DTOLoaderFactory;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

/**
 * Keeps one loader per HTTP session, stored as a session attribute.
 */
public abstract class SessionLoaderFactory implements DTOLoaderFactory
{

	protected abstract DTOLoaderBase createNewInstance();

	@Override
	public DTOLoaderBase getLoader()
	{
		// Passing false means no session is created; when none exists the method returns null
		// rather than a loader.
		HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext()
				.getSession(false);

		DTOLoaderBase loader = null;

		if (session != null) {

			loader = (DTOLoaderBase) session.getAttribute("dtoLoader");

			if (loader == null) {

				loader = createNewInstance();
				session.setAttribute("dtoLoader", loader);
			}
		}

		return loader;
	}
}
