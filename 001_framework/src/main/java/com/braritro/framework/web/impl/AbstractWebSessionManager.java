package com.braritro.framework.web.impl;

import com.braritro.framework.client.impl.AbstractSessionManager;
import com.braritro.framework.web.base.WebOperation;
import com.braritro.framework.web.base.WebSessionManager;
import com.braritro.framework.web.base.WebUIModule;

import java.util.ArrayList;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public abstract class AbstractWebSessionManager extends AbstractSessionManager implements WebSessionManager {

	protected AbstractWebSessionManager() throws SystemException, RollbackException {
		super();
	}

	/**
	 * The name is passed straight to the proxy factory and is not resolved here.
	 */
	public WebOperation getRegisterWebOperation(String operationClassName) {
		return createOperationProxy(WebOperation.class, operationClassName);
	}

	public void connectionLost() {
	}

	public boolean connectionClosed() {
		return false;
	}

	public void connectionRestored() {
	}

	/**
	 * Any exception ends loading at that point and is only printed, so this method always returns
	 * normally.
	 */
	public void loadFrameworkComponents() {

		try {
			loadFrameworkComponentsHelper();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Phases run in order: create all modules, begin initialization of all, repeat operation and
	 * workarea setup until every module is done, then finalize all.
	 */
	private void loadFrameworkComponentsHelper() throws Exception {

		onBeforeComponentsLoad();

		// load modules and retrieve list of workareas and operations for each of them
		ArrayList<String> moduleNames = getClientModuleClassNamesForInit();
		for (int i = 0; i < moduleNames.size(); ++i) {

			String moduleName = moduleNames.get(i);
			// Each name must be a WebUIModule class with an accessible no-argument constructor, or
			// the exception aborts the remaining modules.
			WebUIModule module = (WebUIModule) Class.forName(moduleName).newInstance();

			// Modules are kept in load order, and every later phase walks them in that order.
			frameworkModules.add(module);

			// Both maps are keyed by class name, so a repeated name overwrites the earlier
			// entries.
			moduleOperations.put(moduleName, getAllowedOperationNames(module));
			moduleWorkareas.put(moduleName, getAllowedWorkareaNames(module));
		}

		onAfterComponentsLoad();

		// initialize all modules
		onBeforeComponentsInit();

		// Every module begins initialization before any module's operations or workareas are set
		// up.
		for (int i = 0; i < frameworkModules.size(); ++i) {

			WebUIModule module = (WebUIModule) frameworkModules.get(i);
			module.beginInitialization();
		}

		// processing of operations initialization and workarea initialization may be mixed. So,
		// call it in cycle.
		boolean iterateAgain = false;
		// True from either call means something was registered, which may let another module go
		// on; both are called for every module on each pass, even for modules already done.
		do {
			iterateAgain = false;
			// for each module check if operations are initialized or not
			for (int i = 0; i < frameworkModules.size(); ++i) {

				WebUIModule m = (WebUIModule) frameworkModules.get(i);

				if (m.initializeOperations()) {
					iterateAgain = true;
				}

				if (m.initializeWorkareas()) {
					iterateAgain |= true;
				}
			}

		} while (iterateAgain);


		// finalize initialization
		for (int i = 0; i < frameworkModules.size(); ++i) {

			WebUIModule module = (WebUIModule) frameworkModules.get(i);

			module.finalizeInitialization();
		}

		onAfterComponentsInit();
	}
}
