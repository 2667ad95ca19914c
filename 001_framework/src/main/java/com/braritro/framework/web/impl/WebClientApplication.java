/*
 * Web client application that reads the shared session manager, redirects to the site root when
 * there is none, and logs users in through the session manager using a stored login configuration.
 */
package com.braritro.framework.web.impl;

import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.InitializationException;
import com.braritro.framework.client.base.SessionManager;
import com.braritro.framework.web.base.WebSessionManager;

import java.io.IOException;
import java.io.Serializable;

import javax.faces.context.FacesContext;

public class WebClientApplication extends ClientApplication implements Serializable {

	static public WebSessionManager getSessionManager() {
		WebSessionManager result = (WebSessionManager) ClientApplication.getSessionManager();
		
		if (result != null) {
			return result;
		};
		
		// Callers still get null after the redirect and must check the result before using it.
		try { // no session manager: redirect to the default page
			FacesContext fc = FacesContext.getCurrentInstance();
	    	fc.getExternalContext().redirect("/");
	    } catch(IOException e) {
	    	e.printStackTrace();
	    };
	    
		return null;
	};
	
	public WebClientApplication(SessionManager sessionManager) {
		super(sessionManager);
	};

	/**
	 * Passed as-is to every login call; stays null unless setLoginConfig is called first.
	 */
	Object loginConfig = null;
	public void setLoginConfig(Object lc) { 
		loginConfig = lc;
	};

	@Override
	public void startApplication() throws InitializationException {

		// initialize workareas/operations for the currently loaded modules
		getAppSessionManager().initialize();
	};
	
	public boolean login(String username, String password) {
		boolean loginResult;
		// Any failure, including a null password that makes toCharArray throw, is turned into
		// false instead of being passed on.
		try {
			getAppSessionManager().login(username, password.toCharArray(), loginConfig);	
			loginResult = true;
		} catch (Exception ex) {
			loginResult = false;
		};
		return loginResult;
	};
}
