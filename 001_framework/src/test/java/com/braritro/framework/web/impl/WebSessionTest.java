/*
 * Exercises the web session stack. A WebClientApplication wraps a session manager that logs in and
 * then loads the module classes returned by getClientModuleClassNamesForInit. It registers their
 * operations and the workareas each module accepts, and the session state becomes Working. Modules
 * load in the listed order, but an operation annotated with RequiredOperations is registered only
 * after the operation it names. A mocked FacesContext is current in every test, so redirects and
 * HTTP-session access go to the mocks. A SessionLoaderFactory keeps one loader per HTTP session
 * under the "dtoLoader" attribute.
 */
package com.braritro.framework.web.impl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.annotation.RequiredOperations;
import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.ClientApplicationFactory;
import com.braritro.framework.client.base.ClientModule;
import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.InitializationException;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.base.SessionState;
import com.braritro.framework.web.base.WebClientWorkarea;
import com.braritro.framework.web.base.WebOperationAdapter;
import com.braritro.framework.web.cache.WebRemoteClientLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

/**
 * A web application's session: its manager loads the modules the server names, logs in, and hands
 * out the registered web operations and workareas by class name.
 */
public class WebSessionTest extends TestCase
{
	/**
	 * The result text lets the test tell which operation ran.
	 */
	public static class PrintReport extends WebOperationAdapter
	{
		@Override
		protected Object doOperation(Object value)
		{
			return "printed " + value;
		}
	}

	/**
	 * Because of this annotation, the operation waits for PrintReport. That is why "PrintReport"
	 * comes before "ArchiveReport" in the listener's log, even though ArchiveModule is listed
	 * first.
	 */
	@RequiredOperations(PrintReport.class)
	public static class ArchiveReport extends WebOperationAdapter
	{
		@Override
		protected Object doOperation(Object value)
		{
			return "archived " + value;
		}
	}

	/**
	 * getRealInstance returns the page itself, cast to whatever type is requested.
	 */
	public static class ReportsPage implements WebClientWorkarea
	{
		public String getWorkareaURL()
		{
			return "/reports.xhtml";
		}

		public void clean()
		{
		}

		public boolean initializeRequirements()
		{
			return true;
		}

		@SuppressWarnings("unchecked")
		public <T extends ClientWorkArea> T getRealInstance(Class<T> type)
		{
			return (T) this;
		}
	}

	/** A workarea of a desktop client, which a web module does not take. */
	public static class DesktopPanel extends ReportsPage implements ClientWorkArea
	{
	}

	/** Loaded first: its operation waits for the other module's. */
	public static class ArchiveModule extends AbstractWebUIModule
	{
		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends Operation>[] fillOperationsArray()
		{
			return new Class[] { ArchiveReport.class };
		}

		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends ClientWorkArea>[] fillWorkareasArray()
		{
			// No workareas: this module contributes only its operation.
			return new Class[0];
		}
	}

	public static class PrintModule extends AbstractWebUIModule
	{
		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends Operation>[] fillOperationsArray()
		{
			return new Class[] { PrintReport.class };
		}

		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends ClientWorkArea>[] fillWorkareasArray()
		{
			// DesktopPanel is offered but refused by checkWorkarea below, so only ReportsPage is
			// registered.
			return new Class[] { ReportsPage.class, DesktopPanel.class };
		}

		@Override
		protected boolean checkWorkarea(Class<? extends ClientWorkArea> workAreaType)
		{
			// DesktopPanel is refused before the inherited check runs; any other workarea still
			// has to pass the base rule.
			return workAreaType != DesktopPanel.class && super.checkWorkarea(workAreaType);
		}
	}

	static class ReportsSessionManager extends AbstractWebSessionManager
	{
		/**
		 * Set by doLogin when the password matches, and returned by getLoggedEntity.
		 */
		String user;

		ReportsSessionManager() throws Exception
		{
		}

		@Override
		protected void doLogin(String userName, char[] password) throws Exception
		{
			// A wrong password throws here; the test expects login to report this as false instead
			// of propagating it.
			if (!"secret".equals(new String(password)))
				throw new SecurityException("Invalid password");
			user = userName;
		}

		/**
		 * Runs the base class's three loading phases in order; the test's checks on operations and
		 * workareas depend on them having run.
		 */
		public void initialize() throws InitializationException
		{
			preComponentInit();
			loadFrameworkComponents();
			postComponentInit();
		}

		@Override
		public ArrayList<String> getClientModuleClassNamesForInit()
		{
			// ArchiveModule comes first, so its dependency on PrintReport must be settled by
			// deferring its operation.
			return new ArrayList<String>(Arrays.asList(ArchiveModule.class.getName(), PrintModule.class.getName()));
		}

		@Override
		public HashSet<String> getAllowedOperationNames(ClientModule module)
		{
			// Every operation and workarea a module lists is allowed by name; the only filtering
			// left is checkWorkarea.
			HashSet<String> names = new HashSet<String>();
			for (Class<?> operation : module.getOperations())
				names.add(operation.getName());
			return names;
		}

		@Override
		public HashSet<String> getAllowedWorkareaNames(ClientModule module)
		{
			HashSet<String> names = new HashSet<String>();
			for (Class<?> workarea : module.getWorkAreas())
				names.add(workarea.getName());
			return names;
		}

		@Override
		public void relogin(char[] password)
		{
		}

		public Object getLoggedEntity()
		{
			return user;
		}

		public void processException(Throwable throwable)
		{
		}

		/**
		 * No manager is found in an external cache or created anew; the tests never need one.
		 */
		@Override
		protected Object getFromExternalCache(String managerName)
		{
			return null;
		}

		@Override
		protected Object createNewInstance(String managerName)
		{
			return null;
		}
	}

	/** JSF's own way of making a FacesContext the current one. */
	abstract static class CurrentFacesContext extends FacesContext
	{
		/**
		 * setCurrentInstance is protected, so only a subclass can call it; this class only
		 * forwards the call and is never instantiated.
		 */
		static void set(FacesContext context)
		{
			setCurrentInstance(context);
		}
	}

	/**
	 * Fresh mocks for each test instance; setUp wires them together and makes faces the current
	 * context.
	 */
	private final FacesContext faces = mock(FacesContext.class);
	private final ExternalContext external = mock(ExternalContext.class);

	/**
	 * Replaces the global factory so it hands out the given application; the static
	 * WebClientApplication.getSessionManager calls below go through it.
	 */
	private static void install(final ClientApplication application)
	{
		ClientApplicationFactory.setFactory(new ClientApplicationFactory()
		{
			@Override
			protected ClientApplication getClientApplicationInstance()
			{
				return application;
			}
		});
	}

	@Override
	protected void setUp()
	{
		when(faces.getExternalContext()).thenReturn(external);
		// FacesContext.getCurrentInstance returns this mock on the test thread until tearDown.
		CurrentFacesContext.set(faces);
	}

	@Override
	protected void tearDown()
	{
		// Clears the per-thread current instance, so a later test does not see these mocks.
		CurrentFacesContext.set(null);
	}

	public void testApplicationLogsInAndLoadsItsModules() throws Exception
	{
		ReportsSessionManager manager = new ReportsSessionManager();
		WebClientApplication application = new WebClientApplication(manager);
		install(application);
		final List<String> registered = new ArrayList<String>();
		// The listener receives each operation as it is registered; recording the simple names
		// captures the order.
		manager.addOperationRegiterListener((name, operation) -> registered.add(operation.getClass().getSimpleName()));

		// Failed logins return false and leave the session state unset.
		assertFalse(application.login("alice", "wrong"));
		assertFalse(application.login("alice", null));
		assertNull(manager.getSessionState());
		assertTrue(application.login("alice", "secret"));
		assertEquals("alice", manager.getLoggedEntity());
		// Logging in alone does not set the Working state; it holds only after startApplication.
		application.startApplication();
		assertEquals(SessionState.Working, manager.getSessionState());

		assertSame(manager, WebClientApplication.getSessionManager());
		assertEquals(Arrays.asList("PrintReport", "ArchiveReport"), registered);
		assertEquals("printed 1", WebClientApplication.getSessionManager().getRegisterWebOperation(PrintReport.class.getName()).perform(1).getResult());
		assertEquals("archived 1", manager.getRegisterWebOperation(ArchiveReport.class.getName()).perform(1).getResult());
		// An operation lookup with a workarea's name yields null; it does not throw.
		assertNull(manager.getRegisterWebOperation(ReportsPage.class.getName()));
		// The workarea lookup returns an object whose getRealInstance hands back the registered
		// page.
		assertEquals("/reports.xhtml", ((WebClientWorkarea) manager.getClientWorkarea(ReportsPage.class.getName()).getRealInstance(ClientWorkArea.class)).getWorkareaURL());
		// DesktopPanel was refused by PrintModule.checkWorkarea, so no workarea is found under its
		// name.
		assertNull(manager.getClientWorkarea(DesktopPanel.class.getName()));
	}

	public void testWithoutASessionManagerTheBrowserGoesToTheStartPage() throws Exception
	{
		// With no session manager, getSessionManager returns null, and the mocked external context
		// is told to redirect to "/".
		install(new WebClientApplication(null));
		assertNull(WebClientApplication.getSessionManager());
		verify(external).redirect("/");
	}

	public void testOneLoaderPerHttpSession()
	{
		SessionLoaderFactory factory = new SessionLoaderFactory()
		{
			@Override
			protected DTOLoaderBase createNewInstance()
			{
				return new WebRemoteClientLoader();
			}

			public void releaseLoader()
			{
			}
		};
		// getSession(false) on the unstubbed mock returns null, so without an HTTP session no
		// loader is made.
		assertNull(factory.getLoader());

		HttpSession session = mock(HttpSession.class);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// The map backs the mock session's attributes, so a loader stored once can be read back.
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		when(external.getSession(false)).thenReturn(session);
		DTOLoaderBase loader = factory.getLoader();
		assertNotNull(loader);
		// The second call finds the loader in the session and creates no other; it is stored under
		// "dtoLoader".
		assertSame(loader, factory.getLoader());
		assertSame(loader, attributes.get("dtoLoader"));
	}
}
