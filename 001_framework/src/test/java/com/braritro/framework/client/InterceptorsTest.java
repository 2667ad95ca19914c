/*
 * Drives a real JBoss interceptor chain without a container. The call method builds an Invocation,
 * and the client BrariTroSessionInterceptor passes it to Transport. Transport copies the payload
 * into a fresh server Invocation tied to the bean's context and runs
 * BraritroClientContextInterceptor, then BrariTroServerInterceptor, then BeanInvoker. A local
 * naming server supplies the data source and the proxy homes that the @Inject fields name, and a
 * Log4j appender captures the bean's debug lines. The tests check that fields are filled, that
 * counters stay the same objects across calls, that the client context reaches the bean as a copy,
 * and that a re-entrant lookup is refused.
 */
package com.braritro.framework.client;

import com.braritro.framework.anotation.Autoincrement;
import com.braritro.framework.anotation.Inject;
import com.braritro.framework.autonumber.Autonumber;
import com.braritro.framework.autonumber.AutonumberLong;
import com.braritro.framework.client.context.ClientContext;
import com.braritro.framework.client.context.ClientContextFactory;
import com.braritro.framework.client.impl.LocalNamingServer;
import com.braritro.framework.logger.client.session.LoggerManager;
import com.braritro.framework.logger.client.session.LoggerManagerHome;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.naming.NameAlreadyBoundException;
import javax.sql.DataSource;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jboss.ejb.EnterpriseContext;
import org.jboss.ejb.StatelessSessionEnterpriseContext;
import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;
import org.jboss.invocation.InvocationType;
import org.jboss.invocation.PayloadKey;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The framework's EJB interceptors in a chain as JBoss's container builds it: a client interceptor
 * that hands the invocation's payload over as the transport does, then the server interceptors and
 * a last one that calls the bean, whose context is JBoss's own.
 */
public class InterceptorsTest extends TestCase
{
	/** The server's beans, as their proxies come out of the naming server. */
	static class Remote implements InvocationHandler, Serializable
	{
		/**
		 * Dispatches on the method name alone, so one handler serves both homes and the
		 * LoggerManager: create returns a new LoggerManager proxy, getLoggedClassNames returns a
		 * fixed list, findByPrimaryKey echoes its key, and anything else returns null.
		 */
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("create"))
				return Proxy.newProxyInstance(LoggerManager.class.getClassLoader(), new Class[] { LoggerManager.class }, new Remote());
			if (method.getName().equals("getLoggedClassNames"))
				return new ArrayList<String>(List.of("ReportBean"));
			if (method.getName().equals("findByPrimaryKey"))
				return "report " + args[0];
			return null;
		}
	}

	/** An entity home, whose finder takes the entity's own key type. */
	public interface ReportEntityHome extends EJBHome
	{
		/**
		 * Declared with Integer, so the bean's findByPrimaryKey(5) autoboxes the literal.
		 */
		Object findByPrimaryKey(Integer key) throws java.rmi.RemoteException;
	}

	public static class ReportBean implements SessionBean
	{
		/**
		 * Named explicitly, so the lookup goes to the jdbc/ReportsDS entry bound in setUp.
		 */
		@Inject("jdbc/ReportsDS")
		DataSource reports;
		/**
		 * No name given, so it is derived from the type; setUp binds the proxy under
		 * LoggerManagerHome.JNDI.
		 */
		@Inject
		LoggerManagerHome loggerHome;
		/**
		 * A bean rather than a home, so per Inject's rule it is created from its home; Remote's
		 * create answer supplies the proxy.
		 */
		@Inject
		LoggerManager logger;
		@Inject("ReportEntityHome")
		ReportEntityHome entities;
		/**
		 * Both counters are named after the same class; the second one starts at 100.
		 */
		@Autoincrement(ReportBean.class)
		Autonumber number;
		@Autoincrement(value = ReportBean.class, initialValue = 100)
		AutonumberLong bigNumber;
		/**
		 * The test only checks that this is non-null after a call.
		 */
		SessionContext context;
		/**
		 * Holds the server-side ClientContext seen during the call, so the test can compare it
		 * with the client's own object.
		 */
		ClientContext caller;

		public void ejbCreate()
		{
		}

		public void setSessionContext(SessionContext context)
		{
			this.context = context;
		}

		public void ejbRemove()
		{
		}

		public void ejbActivate()
		{
		}

		public void ejbPassivate()
		{
		}

		public int timeout() throws Exception
		{
			// Read inside the bean, so it is the context the chain set up for this call; the test
			// expects it to be equal to the client's but a distinct object.
			caller = ClientContextFactory.getClientContext();
			// Returns 7, the login timeout set on the data source in setUp.
			return reports.getLoginTimeout();
		}

		public Object entity() throws Exception
		{
			return entities.findByPrimaryKey(5);
		}

		public Object loggedClasses() throws Exception
		{
			// Exercises the injected home; the result is discarded because the logger field is
			// already filled by injection.
			loggerHome.create();
			return logger.getLoggedClassNames();
		}
	}

	/** A bean whose injected value is made by calling the bean itself: a circular reference. */
	public static class CircularBean extends ReportBean
	{
		@Inject("ReportTitle")
		String title;
	}

	/**
	 * Builds the ReportTitle value by calling the bean through the whole chain again, so filling
	 * CircularBean's fields re-enters its own interceptor. The message of any failure becomes the
	 * value, which lets the test read the refusal text from the field.
	 */
	public static class ReenteringFactory implements ObjectFactory
	{
		/**
		 * Static because JNDI builds a reference's factory from its class name, with no way to
		 * pass in the test; setUp assigns it.
		 */
		static InterceptorsTest test;

		public Object getObjectInstance(Object reference, Name name, Context context, Hashtable<?, ?> environment)
		{
			try
			{
				return "title " + test.call("timeout");
			}
			catch (Throwable ex)
			{
				return ex.getMessage();
			}
		}
	}

	/** The container's last interceptor: calls the bean. */
	static class BeanInvoker extends AbstractInterceptor
	{
		@Override
		public Object invoke(Invocation mi) throws Exception
		{
			// The server Invocation carries the enterprise context that Transport attached; its
			// instance is the bean under test.
			Object bean = ((EnterpriseContext) mi.getEnterpriseContext()).getInstance();
			try
			{
				// Reflection runs the Method recorded on the client side directly on the bean
				// instance.
				return mi.getMethod().invoke(bean, mi.getArguments());
			}
			catch (InvocationTargetException ex)
			{
				// Unwraps the bean's own exception, so the chain sees what the bean threw rather
				// than the reflection wrapper.
				throw (Exception) ex.getTargetException();
			}
		}
	}

	/** The transport: the server gets a copy of the client's payload. */
	class Transport extends org.jboss.proxy.Interceptor
	{
		@Override
		public Object invoke(Invocation mi) throws Throwable
		{
			// A new Invocation stands for what arrives on the server; only the PAYLOAD entries of
			// the client's invocation are carried over.
			Invocation server = new Invocation();
			// Each value goes through copyObject, which is why the bean's ClientContext is a
			// different object from the test's.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) mi.getPayload()).entrySet())
				server.setValue(entry.getKey(), com.braritro.framework.client.util.CopyObjectUtil.copyObject(entry.getValue()), PayloadKey.PAYLOAD);
			server.setType(InvocationType.REMOTE);
			server.setMethod(mi.getMethod());
			server.setArguments(mi.getArguments());
			// Reads the field at call time, so a test that replaces beanContext sends later calls
			// to the new bean.
			server.setEnterpriseContext(beanContext);
			// Hands over to the first server interceptor and returns its result as the client's
			// result.
			return serverChain.invoke(server);
		}
	}

	private LocalNamingServer naming;
	private ReportBean bean;
	private EnterpriseContext beanContext;
	private AbstractInterceptor serverChain;
	private BrariTroSessionInterceptor clientChain;
	/**
	 * Messages the appender caught from the ReportBean logger; the first test expects exactly one
	 * after its first call.
	 */
	private final List<String> debug = new ArrayList<String>();

	@Override
	protected void setUp() throws Exception
	{
		naming = new LocalNamingServer();
		Context context = naming.createContext();
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		// This value is what timeout() returns, so a result of 7 proves the data source was
		// injected.
		dataSource.setLoginTimeout(7);
		try
		{
			// Needed before binding jdbc/ReportsDS, because that name has two components.
			context.createSubcontext("jdbc");
		}
		catch (NameAlreadyBoundException ex)
		{
			// the naming server outlives a test in this JVM
		}
		// rebind rather than bind, for the same reason the catch below exists: entries from an
		// earlier test may still be bound.
		context.rebind("jdbc/ReportsDS", dataSource);
		// All home proxies share Remote, which answers by method name.
		context.rebind(LoggerManagerHome.JNDI, Proxy.newProxyInstance(LoggerManagerHome.class.getClassLoader(), new Class[] { LoggerManagerHome.class }, new Remote()));
		context.rebind("ReportEntityHome", Proxy.newProxyInstance(ReportEntityHome.class.getClassLoader(), new Class[] { ReportEntityHome.class }, new Remote()));

		bean = new ReportBean();
		// Lets ReenteringFactory reach this test's call method.
		ReenteringFactory.test = this;
		beanContext = new StatelessSessionEnterpriseContext(bean, null);
		// Same order as the container: client-context interceptor, then bean interceptor, then
		// BeanInvoker, which has to be last because it never calls a next interceptor.
		serverChain = new BraritroClientContextInterceptor();
		BrariTroServerInterceptor beanInterceptor = new BrariTroServerInterceptor();
		serverChain.setNext(beanInterceptor);
		beanInterceptor.setNext(new BeanInvoker());
		// The client side has only the session interceptor in front of Transport.
		clientChain = new BrariTroSessionInterceptor();
		clientChain.setNext(new Transport());

		// DEBUG is switched on for ReportBean's logger, so the per-call debug line is emitted and
		// captured.
		Logger beanLogger = Logger.getLogger(ReportBean.class);
		beanLogger.setLevel(Level.DEBUG);
		beanLogger.addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				// String.valueOf also copes with a null message.
				debug.add(String.valueOf(event.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
	}

	@Override
	protected void tearDown()
	{
		// Stopping the server does not stop setUp from finding earlier bindings, which it allows
		// for.
		naming.stop();
	}

	/**
	 * Builds a no-argument invocation for a ReportBean method by name and runs it from the client
	 * end; every bean method the tests name takes no arguments.
	 */
	Object call(String method) throws Throwable
	{
		Invocation mi = new Invocation();
		mi.setMethod(ReportBean.class.getMethod(method));
		mi.setArguments(new Object[0]);
		return clientChain.invoke(mi);
	}

	public void testFieldsAreFilledAndTheClientContextCarried() throws Throwable
	{
		// Set on the client thread before the call; the test then reads them back from the bean's
		// copy.
		ClientContext client = ClientContextFactory.getClientContext();
		client.setAccount(42);
		client.setLocale(Locale.GERMANY);

		assertEquals(7, call("timeout"));
		assertNotNull(bean.context);
		assertEquals(Integer.valueOf(42), bean.caller.getAccount());
		assertNotSame(client, bean.caller);
		assertEquals(Locale.GERMANY, bean.caller.getLocale());
		// Exactly one debug line, naming both the method and the account with <b> tags around
		// each.
		assertTrue(debug.toString(), debug.size() == 1 && debug.get(0).contains("Method <b>timeout</b> invoked by account <b>42</b>"));

		// Both remote paths work: the injected logger bean returns Remote's list, and the entity
		// home echoes key 5.
		assertEquals(List.of("ReportBean"), call("loggedClasses"));
		assertEquals("report 5", call("entity"));
		// The client's own context can still be read and changed after several calls.
		client.getLocale();
		client.setLocale(Locale.FRANCE);
		assertEquals(Locale.FRANCE, client.getLocale());
		// Counters outlive calls: after another call the fields hold the same objects, so the
		// interceptor keeps existing counters instead of making new ones.
		Autonumber number = bean.number;
		AutonumberLong bigNumber = bean.bigNumber;
		assertNotNull(number);
		assertNotNull(bigNumber);
		assertEquals(7, call("timeout"));
		assertSame(number, bean.number);
		assertSame(bigNumber, bean.bigNumber);
	}

	public void testCircularReferenceIsRefused() throws Throwable
	{
		CircularBean circular = new CircularBean();
		beanContext = new StatelessSessionEnterpriseContext(circular, null);
		// Binds a Reference whose factory is ReenteringFactory, so resolving ReportTitle calls the
		// bean again while its fields are being filled.
		naming.createContext().rebind("ReportTitle", new Reference(String.class.getName(), ReenteringFactory.class.getName(), null));
		assertEquals(7, call("timeout"));
		// The inner call is refused with a message that lists the bean twice, and the factory
		// stores that message as the title.
		assertTrue(circular.title, circular.title.startsWith("Circular reference between beens [ReportBean, ReportBean]"));
		// A later call still succeeds, so the refusal leaves the chain usable.
		assertEquals(7, call("timeout"));
	}
}
